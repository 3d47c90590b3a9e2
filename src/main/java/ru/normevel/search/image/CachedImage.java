/*
 * Keeps one remote image as a local file and hands out a file URL for it. getImageUrl reuses the
 * stored URL while the local file is non-empty, and otherwise reads the file from disk or starts a
 * download, queued on the QueueHandler or run at once when there is none. Files live under
 * baseFolder in folders derived from the CRC32 hex of imageId. The lock guards the stored URL and
 * the download.
 */
package ru.normevel.search.image;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.ChecksumHelperBase;
import ru.normevel.core.utils.QueueHandler;

public class CachedImage implements IImage {
    /**
     * URLs with this prefix already point to local files and are used without copying.
     */
    private static final String FILE_URL_PREFIX = "file:/";
    private String imageId;
    private String imageUrl;
    /**
     * Null means not resolved yet; it holds a local file URL after a successful download, or
     * imageUrl after a failed one or when imageUrl is already a file URL.
     */
    private String cachedImageUrl;
    private File baseFolder;
    private Object lock = new Object();
    private QueueHandler queueHandler;

    public CachedImage(String imageId, String imageUrl,
                       File baseFolder, @Nullable QueueHandler queueHandler)
    {
        this.imageId = imageId;
        this.imageUrl = imageUrl;
        this.baseFolder = baseFolder;
        this.queueHandler = queueHandler;
    }

    @NotNull
    @Override
    public String getImageUrl()
    {
        return getCachedUrl();
    }

    @Override
    public void delete()
    {
        delete(imageId, baseFolder);
    }

    private String getCachedUrl()
    {
        // Fast path without the lock: a file URL is dropped when its file is missing or empty,
        // since File.length is 0 in both cases.
        if (cachedImageUrl != null) {
            try {
                final URL url = new URL(cachedImageUrl);
                if (url.getProtocol().equals("file")) {
                    if (getDestFile(false).length() <= 0) {
                        cachedImageUrl = null; // to force reload
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (cachedImageUrl != null) {
                return cachedImageUrl;
            }
        }
        synchronized (lock) { // reload
            if (cachedImageUrl != null) {
                return cachedImageUrl; // someone else reloaded
            }

            // A non-empty file left on disk is reused, while an empty one is treated as a broken
            // download and the entries of its folder are removed before reloading.
            try {
                final File destFile = getDestFile(false);
                if (destFile.exists()) {
                    if (destFile.length() > 0) {
                        cachedImageUrl = toURL(destFile);
                        return cachedImageUrl;
                    } else {
                        this.delete();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return loadImageToCache();
        }
    }

    /**
     * Falls back to the absolute path when the file URI cannot be turned into a URL.
     */
    private static String toURL(@NotNull File file)
    {

        try {
            return file.toURI().toURL().toExternalForm();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Called from getCachedUrl with the lock held; the lock is reentrant, so a synchronous
     * download can take it again.
     */
    private String loadImageToCache()
    {
        if (imageUrl.startsWith(FILE_URL_PREFIX)) {
            synchronized (lock) {
                cachedImageUrl = imageUrl;
            }
            return cachedImageUrl;
        }

        // With a queue, the caller gets the remote URL now, and later calls see the file URL once
        // the queued task finishes.
        if (queueHandler != null) {
            queueHandler.add(imageUrl, new Runnable() {
                public void run()
                {
                    downloadImage();
                }
            });
            return imageUrl;
        } else {
            downloadImage();
            return cachedImageUrl != null ? cachedImageUrl : imageUrl;
        }
    }

    /**
     * Writing to a .tmp file and renaming it keeps unfinished downloads off the final name. On an
     * exception the remote URL is stored, so this instance stops retrying; an empty temp file or a
     * failed rename leaves the URL unset, so the next call tries again.
     */
    private void downloadImage()
    {
        File tempFile = null;
        try {
            synchronized (lock) {
                final File destFile = getDestFile(true);
                tempFile = new File(destFile.getParentFile(), destFile.getName() + ".tmp");
                FileDownload.download(imageUrl, new BufferedOutputStream(new FileOutputStream(tempFile)), null, null, -1, 3000);
                if (tempFile.length() > 0 && tempFile.renameTo(destFile)) {
                    cachedImageUrl = toURL(destFile);
                    System.out.println("IMAGE " + imageUrl + " IS LOADED TO CACHE " + cachedImageUrl);
                }
            }
        } catch (IOException e) {
            cachedImageUrl = imageUrl;
            String errorMessage = e.toString();
            if (!errorMessage.contains(imageUrl)) {
                errorMessage += " [" + imageUrl + "]";
            }
            System.err.println(errorMessage);
        } finally {
            // After a successful rename the temp name no longer exists, so this only removes
            // leftovers.
            if (tempFile != null) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }
    }

    /**
     * Builds one image with no queue, so the download runs in this thread, and prints the URL it
     * ends with.
     */
    public static void main(String[] args)
    {
        System.out.println(new CachedImage("http://www.torrentino.com/export/movies/119327.json",
                "http://asset3.torrentino.com/movies/covers/000/119/327/thumb.jpg", new File("C:\\Documents and Settings\\nobody\\Application Data\\Zona\\images"), null).getImageUrl());
    }

    /**
     * The file name is the key plus the extension FileHelper takes from imageUrl, and folders are
     * created only when about to write.
     */
    private File getDestFile(boolean needCreateFolders) throws IOException
    {
        final String key = getKeyString(imageId);
        final File destFolder = getDestFolder(imageId, baseFolder);
        if (needCreateFolders && !destFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destFolder.mkdirs();
        }
        final String extension = FileHelper.getExtension(imageUrl);
        return new File(destFolder, key + "." + extension);
    }

    /**
     * Splits the key into up to three levels: key 1a2b3c4d gives 1a/1a2b/1a2b3c4d, key abc gives
     * ab/abc, and keys of two or fewer characters are used as is.
     */
    @SuppressWarnings({"HardcodedFileSeparator"})
    private static File getDestFolder(@NotNull String imageId, @NotNull File baseFolder) throws IOException
    {
        final String key = getKeyString(imageId);
        final int length = key.length();
        final String innerFolderPath;
        if (length <= 2) {
            innerFolderPath = key;
        } else if (length <= 4) {
            innerFolderPath = key.substring(0, 2) + File.separator + key;
        } else {
            innerFolderPath = key.substring(0, 2) + File.separator + key.substring(0, 4) + File.separator + key;
        }
        return new File(baseFolder, innerFolderPath);
    }

    @NotNull
    private static String getKeyString(@Nullable String imageId) throws IOException
    {
        // CRC32 of the id as lowercase hex without leading zeros, so at most eight characters, and
        // a null id hashes like an empty one.
        return Long.toHexString(ChecksumHelperBase.getCRC32ChecksumValue(imageId != null ? imageId : ""));
    }

    private static void deletePathIfEmpty(@Nullable File path, @NotNull File topFolder)
    {
        if (topFolder.getAbsolutePath().equals(path.getAbsolutePath())) {
            return; // stop at topFolder
        }

        if (path.exists()) {
            if (path.isFile()) {
                if (path.delete()) {
                    deletePathIfEmpty(path.getParentFile(), topFolder);
                } else {
                    System.out.println("Can't delete file " + path);
                }
            } else if (path.isDirectory()) {
                final String[] files = path.list();
                if (files == null || files.length == 0) {
                    if (path.delete()) {
                        deletePathIfEmpty(path.getParentFile(), topFolder);
                    } else {
                        System.out.println("Can't delete folder " + path);
                    }
                }
            }
        } else { // file or folder is not created yet
            deletePathIfEmpty(path.getParentFile(), topFolder);
        }
    }

    /**
     * Removes each direct entry of the image's folder and schedules any it cannot remove now for
     * deletion on exit; the folder itself is kept, and errors are only logged.
     */
    private static void delete(@Nullable String imageId, @NotNull File baseFolder)
    {
        try {
            final File destFolder = getDestFolder(imageId, baseFolder);
            if (destFolder.exists()) {
                final File[] files = destFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.delete()) {
                            file.deleteOnExit();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void removeImagesById(@NotNull Collection<String> imageIds, @NotNull File baseFolder)
    {
        for (@NotNull final String imageId : imageIds) {
            delete(imageId, baseFolder);
        }
    }
}
