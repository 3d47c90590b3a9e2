/*
 * An image seen as a URL to show, plus removal of anything it stored.
 */
package ru.normevel.search.image;

import org.jetbrains.annotations.NotNull;

public interface IImage {

    @NotNull
    String getImageUrl();

    void delete();
}
