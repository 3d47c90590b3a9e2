/*
 * A top-page state that disables the search provider when activated. It shows a recovery page when
 * a movie or episode url is opened and forwards every other url to DefaultTopState. The recovery
 * page shown depends on SearchSourceRouter: an unpacking view, a download view with percent,
 * downloaded and total MB, and speed, or a start page when nothing is in progress. Static helpers
 * report free disk space for StartRecoveryLauncher's check and push progress or error text to the
 * page.
 */
package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;

import java.io.File;

import org.lanlelin.azureus2.core3.util.DisplayFormatters;
import org.lanlelin.azureus2.core3.util.SystemProperties;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.searchsource.ISolrPluginLoader;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.normevel.search.zona.type.EntityType;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class PageListenerStateDownloadZSolr implements ITopState {

	/**
	 * The first product, 3 * 1024 * 1024 = 3,145,728, fits in an int; multiplying by 1024l makes
	 * the result a long, 3,221,225,472 bytes.
	 */
	private static final long UNPACKING_NEED_BYTES = 3 * 1024 * 1024 * 1024l;
	/**
	 * 1,073,741,824 * 1.3 = 1,395,864,371.2, which the cast truncates to 1,395,864,371 bytes.
	 */
	private static final long UNPACK_NEED_BYTES = (long) (1 * 1024 * 1024 * 1024l * 1.3);

	public static PageListenerStateDownloadZSolr getInstance() {
		return INSTANCE;
	}

	private static final PageListenerStateDownloadZSolr INSTANCE = new PageListenerStateDownloadZSolr();

	private PageListenerStateDownloadZSolr() {

	}

	@Override
	public void open(String url, BrowserMessage message) throws Exception {
		// The url is used as the entity type id.
		EntityType entityType = EntityType.getById(url);
		if (entityType == EntityType.EPISODE || entityType == EntityType.MOVIE) {
			showConfirmRecoveryDialog();
		} else {
			DefaultTopState.getInstance().open(url, message);
		}
	}

	@Override
	public void activate() {
		ZonaSearchProvider.getInstance().setEnabled(false);

	}

	public static void showConfirmRecoveryDialog() {
		// Both sizes are passed to every recovery page, with the unpack figure first.
		String unpackingNeedText = DisplayFormatters.formatByteCountToKiBEtc(UNPACKING_NEED_BYTES, true);
		String unpackNeedText = DisplayFormatters.formatByteCountToKiBEtc(UNPACK_NEED_BYTES, true);
		SearchSourceRouter router = SearchSourceRouter.getInstance();
		ISolrPluginLoader.LoadInfo loadInfo = router.getLoadInfo();
		if (router.isInProgress()) {
			if (loadInfo.unpacking) {
				BrowserFunctionInvoker.openRecoveryBasePageInUnpackProgress(unpackNeedText, unpackingNeedText,
						String.valueOf(loadInfo.percent));
			} else {
				// The total gets an MB unit appended, the downloaded count does not, and the speed
				// is formatted as a per-second rate.
				BrowserFunctionInvoker.openRecoveryBasePageInLoadProgress(unpackNeedText, unpackingNeedText,
						String.valueOf(loadInfo.percent), String.valueOf((long) loadInfo.downloaded),
						String.valueOf((long) loadInfo.total) + " " + DisplayFormatters.getUnit(DisplayFormatters.UNIT_MB),
						DisplayFormatters.formatByteCountToKiBEtcPerSec((long) loadInfo.speed, true));
			}
		} else {
			BrowserFunctionInvoker.openRecoveryBasePage(unpackNeedText, unpackingNeedText);
		}

	}

	public static long getFreeSpace() {
		// The drive of the user path, such as "C:"; without a drive letter, the user path itself.
		String userPath = SystemProperties.getUserPath();
		return new File(userPath.indexOf(':') == 1 ? userPath.substring(0, 2) : userPath).getFreeSpace();
	}

	public static String getFormatedFreeSpace(long freeSpace) {
		return DisplayFormatters.formatByteCountToKiBEtc(freeSpace, true);
	}

	public static void showConfirmRecoveryProgress(ISolrPluginLoader.LoadInfo loadInfo) {
		// An empty error means progress is reported; any error text replaces the progress display.
		if (StringHelper.isEmpty(loadInfo.error)) {
			if (loadInfo.unpacking) {
				BrowserFunctionInvoker.setRecoveryProgressUnpack(loadInfo.percent);
			} else {
				BrowserFunctionInvoker.setRecoveryProgressDownload(loadInfo.percent,
						String.valueOf(((long) loadInfo.downloaded)),
						String.valueOf((long) loadInfo.total) + " " + DisplayFormatters.getUnit(DisplayFormatters.UNIT_MB),
						DisplayFormatters.formatByteCountToKiBEtcPerSec((long) loadInfo.speed, true));
			}
		} else {
			BrowserFunctionInvoker.showError(loadInfo.error);
		}
	}

	public static boolean isEnoughSpace() {
		// Checks against the larger 3 GiB unpacking figure, not the 1.3 GiB one.
		return getFreeSpace() >= UNPACKING_NEED_BYTES;
	}
}
