package ru.normevel.search.image;

import org.jetbrains.annotations.NotNull;

/**
 * Фабрика-синглтон дла IImage для показа пустых обложек для музыкальных альбомов
 */
public class MusicEmptyImageFactory implements IEmptyImageFactory
{
    public static final MusicEmptyImageFactory INSTANCE = new MusicEmptyImageFactory();

    private MusicEmptyImageFactory()
    {
    }

    @Override
    @NotNull
    public IImage createImage()
    {
        // Always the same MusicEmptyImage; pass INSTANCE to createImage for album placeholders.
        return MusicEmptyImage.getInstance();
    }
}
