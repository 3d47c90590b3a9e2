/*
 * Works like the asynchronous factory, except that its CachedImage objects get no queue. The first
 * getImageUrl call for an image downloads it in the caller's thread and returns the local file
 * URL, or the remote one if the download fails. Empty or null URLs give the placeholder from the
 * empty-image factory, EmptyImageFactory by default. The static folder is read at createImage
 * time, so setImageFolder must come first.
 */
package ru.normevel.search.image;

import java.io.File;
import java.net.MalformedURLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.normevel.core.utils.StringHelper;

public class SynchCachedImageFactory implements IImageFactory
{
    private static File imageFolder;

    private static SynchCachedImageFactory instance;
    private static final Object lock = new Object();

    public static SynchCachedImageFactory getInstance()
    {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SynchCachedImageFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the folder and any missing parents when it is absent.
     */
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
     * Returns null when no folder has been set.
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
        return new CachedImage(imageId, imageUrl, imageFolder, null);
    }
}
