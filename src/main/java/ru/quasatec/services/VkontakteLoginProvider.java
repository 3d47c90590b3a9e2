package ru.quasatec.services;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.normevel.core.utils.ValueHolder;
import ru.normevel.vkontakte.VkontakteSearchException;
import ru.normevel.vkontakte.VkontakteSearchProvider;
import ru.quasatec.variables.Variable;

/**
 * The VK sign-in: PARAMS holds the signed-in user's params (access_token, user_id, first_name,
 * last_name), null while nobody is signed in.
 */
public class VkontakteLoginProvider {

    public static final ValueHolder<Map<String, Object>> PARAMS = new ValueHolder<Map<String, Object>>();

    public static boolean isAuthorized() {
        return PARAMS.isNotNull();
    }

    /**
     * The signed-in user's token; signs in first when nobody is.
     */
    public static synchronized String getAccessToken() throws IOException {
        if (!isAuthorized()) {
            signIn();
        }
        return (String) PARAMS.getValue().get("access_token");
    }

    /**
     * VK's sign-in (Variable.VK_OAUTH) answers its authorize page with a redirect to blank.html whose
     * fragment holds access_token and user_id (or error and error_description); the user's names come
     * from users.get.
     */
    private static void signIn() throws IOException {
        String redirect = Variable.VK_OAUTH + "blank.html";
        HttpURLConnection connection = (HttpURLConnection) new URL(Variable.VK_OAUTH + "authorize?scope=friends,audio&display=page"
                + "&response_type=token&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        Map<String, Object> params = new HashMap<String, Object>();
        if (location != null && location.startsWith(redirect + "#")) {
            for (String pair : location.substring(redirect.length() + 1).split("&")) {
                String[] keyAndValue = pair.split("=", 2);
                params.put(keyAndValue[0], keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], "UTF-8") : "");
            }
        }
        if (params.get("access_token") == null) {
            throw new VkontakteSearchException("VK sign-in failed: " + (params.containsKey("error") ? params.get("error_description") : location));
        }
        Map<String, String> args = new LinkedHashMap<String, String>();
        args.put("user_ids", (String) params.get("user_id"));
        Map user = (Map) ((Object[]) VkontakteSearchProvider.call("users.get", args, (String) params.get("access_token")))[0];
        params.put("first_name", user.get("first_name"));
        params.put("last_name", user.get("last_name"));
        PARAMS.setValue(params);
    }
}
