package ru.normevel.search.zona.partner;

import ru.normevel.core.utils.ObjectRegistrByKey;
import ru.normevel.geo.GeoInfo;

/**
 * The partners whose episodes play online, by the partner type the index gives, and the user's
 * country that their geo rules are checked against.
 */
public class PartnerPlayerProvider {
    public static final String PARTNER = "partner";

    private static final PartnerPlayerProvider INSTANCE = new PartnerPlayerProvider();

    private final ObjectRegistrByKey<String, PartnerPlayer> players = new ObjectRegistrByKey<String, PartnerPlayer>();

    private PartnerPlayerProvider() {
        players.register(PARTNER, new PartnerPlayer(PARTNER));
    }

    public static PartnerPlayerProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Null for an unknown partner type.
     */
    public PartnerPlayer get(String partnerType) {
        return players.getRegisteredObject(partnerType);
    }

    /**
     * Null when the country is not known.
     */
    public GeoInfo getGeoInfo() {
        return GeoInfo.fromLocale();
    }
}
