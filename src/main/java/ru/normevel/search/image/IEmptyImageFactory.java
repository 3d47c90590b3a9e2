/*
 * Supplies the placeholder image used when an image URL is empty.
 */
package ru.normevel.search.image;

import org.jetbrains.annotations.NotNull;

public interface IEmptyImageFactory
{
    @NotNull IImage createImage();
}
