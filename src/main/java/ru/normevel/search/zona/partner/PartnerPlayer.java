package ru.normevel.search.zona.partner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ru.quasatec.variables.Variable;

/**
 * Plays a partner's episodes online: the page embeds the code this player gives for an episode.
 */
public class PartnerPlayer {
    private final String type;

    public PartnerPlayer(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * An iframe of the partner's player page for the episode on the site. The mobile
     * authorization, when given, is passed on to that page.
     */
    public String getPlayerCode(long episodeId, Object mobileAuth) throws Exception {
        String url = Variable.ZONA_URL.getValue() + "/partner/" + type + "/" + episodeId;
        if (mobileAuth != null) {
            url += "?auth=" + URLEncoder.encode(mobileAuth.toString(), StandardCharsets.UTF_8.name());
        }
        return "<iframe src=\"" + url + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>";
    }
}
