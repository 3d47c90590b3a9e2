package ru.normevel.search.image;

/**
 * Реализация-синглтон интерфейса IImage для показа пустых обложек для музыкальных альбомов
 */
public class MusicEmptyImage extends AbstractEmptyImage
{
    /**
     * Separate shared instance, so album covers keep their own no-cover URL.
     */
    private static final MusicEmptyImage instance = new MusicEmptyImage();

    private MusicEmptyImage()
    {
    }

    public static MusicEmptyImage getInstance()
    {
        return instance;
    }
}
