package ru.normevel.search.zona.type;

/**
 * Films. The directory is not needed: their filters keep no files of their own.
 */
public class MovieDataProvider extends AbstractEntityDataProvider {
    public MovieDataProvider(EntityType type, String dir) {
        super(type, "serial:false");
    }
}
