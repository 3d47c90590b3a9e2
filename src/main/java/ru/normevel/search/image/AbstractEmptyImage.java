/*
 * Placeholder images: getImageUrl asks the optional holder for its value on every call and returns
 * it when non-empty, otherwise an empty string, and delete has nothing to remove.
 */
package ru.normevel.search.image;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.ValueHolder;

/**
 * Базовый класс пустого изображения IImage
 */
public abstract class AbstractEmptyImage implements IImage {
    private ValueHolder<String> urlHolder;

    protected AbstractEmptyImage()
    {
    }

    /**
     * Passing null clears the holder, so getImageUrl falls back to an empty string.
     */
    public void setNoCoverImgUrl(@Nullable ValueHolder<String> urlHolder)
    {
        this.urlHolder = urlHolder;
    }

    @Override
    @NotNull
    public String getImageUrl()
    {
        if (urlHolder != null) {
            final String url = urlHolder.getValue();
            if (!StringHelper.isEmpty(url)) {
                return url;
            }
        }
        return ""; // no image is shown if empty
    }

    @Override
    public void delete()
    {
        // do nothing
    }
}
