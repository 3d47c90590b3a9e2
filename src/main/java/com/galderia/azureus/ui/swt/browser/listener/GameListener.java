/*
 * Handles "game" messages from the embedded browser. For every message it reads an "id", a "url"
 * and the platform GUID, then dispatches on the operation. "open" launches a game page URL built
 * by GameProvider. "adShowed" reports an ad impression. "openPage" fetches the game and shows it
 * through BrowserFunctionInvoker. "like" stores the favorite flag together with the path of the
 * user file. Any other operation is ignored, and IO failures are logged rather than rethrown.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

import java.io.IOException;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.GameProvider;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class GameListener extends AbstractBrowserMessageListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ru.quasatec.GameListener");

    private static final String LISTENER_ID = "game";
    private static final String ID = "id";
    private static final String OPEN_PAGE = "openPage";
    private static final String OPEN = "open";
    private static final String LIKE = "like";
    private static final String FAVORITE = "favorite";
    private static final String AD_SHOWED = "adShowed";

    public GameListener() {
        super(LISTENER_ID);
    }

    @Override
    public void handleMessage(final BrowserMessage message) {
        String operationId = message.getOperationId();
        Map map = message.getDecodedMap();
        Long id = Utils.getLong(map, ID);
        String url = Utils.getString(map, "url");
        // This lookup runs before dispatch, so even an unknown operation queries the platform
        // manager.
        String platformGuid = PlatformManagerFactory.getPlatformManager().getGUID();
        if (OPEN.equals(operationId)) {
            String gamePageUrl = GameProvider.getGamePageUrl(id, platformGuid, url);
            org.lanlelin.azureus2.ui.swt.Utils.launch(gamePageUrl);
        } else if (AD_SHOWED.equals(operationId)) {
            // The id is passed here as the raw string from the message, not as the Long read
            // above.
            GameProvider.adShowed(platformGuid, Utils.getString(map, ID));
        } else if (OPEN_PAGE.equals(operationId)) {
            try {
                BrowserFunctionInvoker.openGamePage(GameProvider.getGameById(id, platformGuid));
            } catch (IOException e) {
                LOGGER.error("Ошибка получения данных о игре ID=" + id, e);
            }
        } else if (LIKE.equals(operationId)) {
            try {
                // The "favorite" key carries the new state, so the same "like" operation both sets
                // and clears it.
                boolean favorite = Utils.getBool(map, FAVORITE);
                GameProvider.setFavorite(id, favorite, FileUtil.getUserFile("").getAbsolutePath());
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
    }
}
