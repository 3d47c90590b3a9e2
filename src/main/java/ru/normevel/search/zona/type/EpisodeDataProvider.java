package ru.normevel.search.zona.type;

/**
 * Series. The directory is not needed: their filters keep no files of their own.
 */
public class EpisodeDataProvider extends AbstractEntityDataProvider {
    public EpisodeDataProvider(EntityType type, String dir) {
        super(type, "serial:true");
    }
}
