package com.galderia.azureus.ui.html.zona;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.swt.browser.listener.TopListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.DefaultTopState;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListenerStateDownloadZSolr;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.StartRecoveryLauncher;

import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.Utils;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.helper.SearchProviderHelper;
import ru.normevel.search.zona.searchsource.ISolrPluginLoader;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.normevel.vkontakte.VkontakteRunnable;
import ru.quasatec.plugins.SolrPluginLoader;
import ru.quasatec.services.VkontakteLoginProvider;

/**
 * The page's searches ("search"): search runs a query over the search providers and hands the results to
 * the top listener's result listener; startRecovery and cancelRecovery load the local search index (the
 * plugin "zsolr") when the setting "local-search" has the search run from it. Also the type of the last
 * search, and VK calls made for a page.
 */
public class SearchListener extends AbstractBrowserMessageListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(SearchListener.class);

	public static final String ID = "search";

	private static final String ZSOLR = "zsolr";

	private static volatile String lastQueryType;

	private volatile StartRecoveryLauncher recoveryLauncher;

	/**
	 * Until the local index is installed, the top listener shows the recovery page for films and series.
	 */
	public SearchListener(TopListener topListener) {
		super(ID);
		SearchSourceRouter router = SearchSourceRouter.getInstance();
		router.setSolrPluginLoader(new SolrPluginLoader(), new IDataReceiver<ISolrPluginLoader.LoadInfo>() {
			@Override
			public void onReceive(ISolrPluginLoader.LoadInfo info) {
				PageListenerStateDownloadZSolr.showConfirmRecoveryProgress(info);
			}
		});
		if (COConfigurationManager.getBooleanParameter("local-search")) {
			if (isSolrPluginInstalled()) {
				router.useLocalIndex();
			} else {
				topListener.setState(PageListenerStateDownloadZSolr.getInstance());
			}
		}
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		Map decodedMap = message.getDecodedMap();
		if ("search".equals(message.getOperationId())) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("QUERY", Utils.getString(decodedMap, "query"));
			params.put("OFFSET", "0");
			params.put("MAX", "60");
			// as the tops: the TV channels' parser keeps adult channels only with "adult" set
			params.put("adult", String.valueOf(!COConfigurationManager.getBooleanParameter("family-filter")));
			Set<String> groups = only(Utils.getString(decodedMap, "group"));
			try {
				// VK's music needs the user signed in there
				if (groups == null || groups.contains("music")) {
					params.put("access_token", VkontakteLoginProvider.getAccessToken());
				}
			} catch (IOException e) {
				LOGGER.warn("no VK sign-in for the search", e);
			}
			SearchProviderHelper.doSearch(params, groups, only(Utils.getString(decodedMap, "type")), Utils.getString(decodedMap, "searchKey"),
					PageListener.getPageKey(), TopListener.getInstance().getTopResultListener(), new ValueHolder<Map<String, Object>>());
		} else if ("startRecovery".equals(message.getOperationId())) {
			recover();
		} else if ("cancelRecovery".equals(message.getOperationId()) && recoveryLauncher != null) {
			recoveryLauncher.cancel();
			SearchSourceRouter.getInstance().cancel();
		}
	}

	private static Set<String> only(String value) {
		return value == null ? null : Collections.singleton(value);
	}

	/**
	 * Waits for room and loads the local index; once it is installed, searches go there and the tops open.
	 */
	private void recover() {
		StartRecoveryLauncher launcher = recoveryLauncher = new StartRecoveryLauncher();
		launcher.run();
		SearchSourceRouter router = SearchSourceRouter.getInstance();
		try {
			while (router.isInProgress()) {
				if (isSolrPluginInstalled()) {
					router.useLocalIndex();
					TopListener.getInstance().setState(DefaultTopState.getInstance());
				} else {
					Thread.sleep(1000);
				}
			}
		} catch (InterruptedException e) {
			LOGGER.warn("recovery interrupted", e);
		}
	}

	private static boolean isSolrPluginInstalled() {
		return AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID(ZSOLR, true) != null;
	}

	/**
	 * The type of the search or top the page showed last ("top" for the top pages).
	 */
	public static void setLastQueryType(String type) {
		lastQueryType = type;
	}

	/**
	 * Runs a VK call for the page of pageKey on a thread of its own, off the UI thread; a failure is logged.
	 */
	public static void executeVkontakteRunnable(final String pageKey, final VkontakteRunnable runnable) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (IOException e) {
					LOGGER.error("VK call for page " + pageKey + " failed", e);
				}
			}
		}, "VkontakteRunnable " + pageKey);
		thread.setDaemon(true);
		thread.start();
	}
}
