/*
 * Builds images for one process-wide factory: an empty or null URL yields the placeholder from the
 * given empty-image factory (EmptyImageFactory by default), and any other URL yields a CachedImage
 * stored under the static image folder. Every CachedImage from this factory shares the one
 * QueueHandler, so downloads run through that queue and getImageUrl returns the remote URL until
 * the file is cached. setImageFolder should run before createImage, because each image keeps the
 * folder it was given at creation.
 */
package ru.normevel.search.image;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.normevel.core.utils.QueueHandler;
import ru.normevel.core.utils.StringHelper;

/**
 * Фабрика асинхронных изображений с кэшированием
 */
public class AsynchCachedImageFactory implements IImageFactory
{
    /**
     * Shared by all images of this singleton, and tasks are added to it keyed by the image URL.
     */
    private QueueHandler queueHandler = new QueueHandler(10, "imageQueue");
    private static File imageFolder;

    private static volatile AsynchCachedImageFactory instance;
    private static final Object lock = new Object();

    public static AsynchCachedImageFactory getInstance()
    {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AsynchCachedImageFactory();
                }
            }
        }
        return instance;
    }

    public static void setImageFolder(File folder)
    {
        imageFolder = folder;
        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }
    }

    public static File getImageFolder()
    {
        return imageFolder;
    }

    /**
     * Returns null when no folder has been set or its URI cannot be turned into a URL.
     */
    public static String getImageFolderUrl()
    {
        try {
            return imageFolder != null ? imageFolder.toURI().toURL().toExternalForm() : null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    @NotNull
    public IImage createImage(@Nullable String imageId, @Nullable String imageUrl)
    {
        return createImage(imageId, imageUrl, EmptyImageFactory.INSTANCE);
    }

    @Override
    @NotNull
    public IImage createImage(@Nullable String imageId, @Nullable String imageUrl,
                              @NotNull IEmptyImageFactory emptyImageFactory)
    {
        if (StringHelper.isEmpty(imageUrl)) {
            return emptyImageFactory.createImage();
        }
        return new CachedImage(imageId, imageUrl, imageFolder, queueHandler);
    }

    public void removeImagesById(@NotNull Collection<String> imageIds)
    {
        CachedImage.removeImagesById(imageIds, imageFolder);
    }
}
