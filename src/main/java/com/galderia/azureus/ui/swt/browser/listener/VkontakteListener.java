/*
 * Handles the "getFriendsList" operation on the "vk" message channel. The friend list is loaded
 * inside a runnable that SearchListener executes with the current page key. The list is cached by
 * id in a static map, and then sent back to the page as JSON together with the request's decoded
 * map. getFriendMap reads that cache and returns null until a load has finished.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.SearchListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.normevel.vkontakte.VkontakteRunnable;
import ru.normevel.vkontakte.VkontakteSearchProvider;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class VkontakteListener extends AbstractBrowserMessageListener {
    public static final String ID = "vk";
    public static final String GET_FRIENDS_LIST = "getFriendsList";
    /**
     * Replaced as a whole on each load and only touched through the two synchronized static
     * methods, so readers never see a half-filled map.
     */
    private static Map<String, Map<String, Object>> FRIENDS;

    public VkontakteListener() {
        super(ID);
    }

    @Override
    public void handleMessage(final BrowserMessage message) {
        final String operationId = message.getOperationId();
        if (GET_FRIENDS_LIST.equals(operationId)) {
            final ArrayList<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
            // The page key is read when the message arrives, not when the runnable later runs.
            SearchListener.executeVkontakteRunnable(PageListener.getPageKey(), new VkontakteRunnable() {
                @Override
                public void run() throws IOException {
                    friends.addAll(VkontakteSearchProvider.loadFriendList(VkontakteLoginProvider.getAccessToken()));
                    // Cached before the page is called back, so lookups made by the page's
                    // response handling can already find each friend by id.
                    setFriends(friends);
                    BrowserFunctionInvoker.setMusicFriends(JSON.toString(friends), JSON.toString(message.getDecodedMap()));
                }
            });
        }
    }

    private static synchronized void setFriends(List<Map<String, Object>> list) {
        FRIENDS = new HashMap<String, Map<String, Object>>(list.size());
        // For a duplicate id, the later entry in the list replaces the earlier one.
        for (Map<String, Object> map : list) {
            FRIENDS.put(Utils.getString(map, "id"), map);
        }
    }

    public static synchronized Map<String, Object> getFriendMap(String id) {
        // Null both before the first load and for an id that is not in the list.
        return (FRIENDS != null ? FRIENDS.get(id) : null);
    }
}
