/*
 * Hands out the shared EmptyImage, which the caching factories use when no empty-image factory is
 * passed.
 */
package ru.normevel.search.image;

import org.jetbrains.annotations.NotNull;

/**
 * Фабрика-синглтон дла IImage
 */
public class EmptyImageFactory implements IEmptyImageFactory
{
    public static final EmptyImageFactory INSTANCE = new EmptyImageFactory();

    private EmptyImageFactory()
    {
    }

    @Override
    @NotNull
    public IImage createImage()
    {
        return EmptyImage.getInstance();
    }
}
