package ru.normevel.search.image;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No caching and no placeholders: imageId and the empty-image factory are ignored, an empty URL is
 * passed through as it is, and a null one becomes empty.
 */
public class SimpleImageFactory implements IImageFactory {
    private static SimpleImageFactory instance;
    private static final Object lock = new Object();

    /**
     * Created lazily on first call; the check under the lock keeps it single.
     */
    public static SimpleImageFactory getInstance()
    {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SimpleImageFactory();
                }
            }
        }
        return instance;
    }

    @Override
    @NotNull
    public IImage createImage(@Nullable String imageId, @Nullable String imageUrl)
    {
        return new SimpleImage(imageUrl != null ? imageUrl : "");
    }

    @Override
    @NotNull
    public IImage createImage(@Nullable String imageId, @Nullable String imageUrl,
                              @NotNull IEmptyImageFactory emptyImageFactory)
    {
        return new SimpleImage(imageUrl != null ? imageUrl : "");
    }
}
