/*
 * Shared default placeholder, so a no-cover URL set on it applies everywhere this instance is
 * returned.
 */
package ru.normevel.search.image;

/**
 * Реализация-синглтон интерфейса IImage
 */
public class EmptyImage extends AbstractEmptyImage
{
    private static final EmptyImage instance = new EmptyImage();

    private EmptyImage()
    {
    }

    public static EmptyImage getInstance()
    {
        return instance;
    }
}
