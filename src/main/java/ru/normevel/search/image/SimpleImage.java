/*
 * Wraps a fixed URL with no caching: getImageUrl returns it exactly as given, and delete removes
 * nothing.
 */
package ru.normevel.search.image;

import org.jetbrains.annotations.NotNull;

public class SimpleImage implements IImage {
    private String imageUrl;

    public SimpleImage(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    @NotNull
    @Override
    public String getImageUrl()
    {
        return imageUrl;
    }

    @Override
    public void delete()
    {
    }
}
