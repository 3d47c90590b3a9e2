/*
 * Creates images from an id and a URL, and the three-argument form lets callers choose the
 * placeholder factory for an empty URL.
 */
package ru.normevel.search.image;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IImageFactory
{
    @NotNull IImage createImage(@Nullable String imageId, @Nullable String imageUrl);

    @NotNull IImage createImage(@Nullable String imageId, @Nullable String imageUrl,
                                @NotNull IEmptyImageFactory emptyImageFactory);
}
