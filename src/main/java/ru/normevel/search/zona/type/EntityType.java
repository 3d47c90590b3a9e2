package ru.normevel.search.zona.type;

/**
 * The page types, by the id the page names them with.
 */
public enum EntityType {
    MOVIE("movie"),
    EPISODE("episode"),
    MUSIC("music"),
    TV("tv"),
    RADIO("radio"),
    BROADCAST("sport");

    private final String id;

    private EntityType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Null for an id that is no page type.
     */
    public static EntityType getById(String id) {
        for (EntityType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
