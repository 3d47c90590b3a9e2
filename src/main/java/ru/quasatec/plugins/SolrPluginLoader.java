/*
 * Makes sure the zsolr plugin is present in the core plugin manager. If it is absent, starts a
 * download installer and pushes progress or error snapshots to a single listener. load stores the
 * listener and creates one fresh LoadInfo, which both installer callbacks then change in place.
 * notifyListener passes that same object on every update, and getLoadInfo returns it. cancel
 * affects only an installer that load created.
 */
package ru.quasatec.plugins;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.UIFunctions;
import com.galderia.azureus.ui.swt.plugininstall.SimplePluginInstaller;
import com.galderia.azureus.ui.swt.plugininstall.SimplePluginInstallerListener;

import org.lanlelin.azureus2.plugins.PluginInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.searchsource.ISolrPluginLoader;

public class SolrPluginLoader implements ISolrPluginLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolrPluginLoader.class);

    private static final String ZSOLR = "zsolr";

    private IDataReceiver<LoadInfo> listener;

    private LoadInfo info;

    private SimplePluginInstaller installer;

    @Override
    public void load(IDataReceiver<LoadInfo> listener) {
        this.listener = listener;
        // Each call to load replaces the object that earlier listeners were given, so getLoadInfo
        // reflects only the latest load.
        this.info = new LoadInfo();
        info.unpacking = false;
        PluginInterface zsolrPlugin = AzureusCoreFactory.getSingleton().getPluginManager()
            .getPluginInterfaceByID(ZSOLR, false);
        // When the plugin is already installed, no installer is made and the listener is never
        // notified.
        if (zsolrPlugin == null) {
            LOGGER.debug("Plugin '{}' not found, start downloading...", ZSOLR);
            installer = new SimplePluginInstaller(ZSOLR, "dlg.install.zsolr",
                new UIFunctions.actionListener() {
                    @Override
                    public void actionComplete(Object result) {
                        // Only a Throwable result is reported. Any other completion result causes
                        // no notification, so success is not signalled here.
                        if (result instanceof Throwable) {
                            String msg = String.format("Can't download '%s' plugin: %s", ZSOLR,
                                String.valueOf(result));
                            LOGGER.error(msg);
                            info.error = msg;
                            notifyListener();
                        }
                    }
                },
                new SimplePluginInstallerListener() {
                    @Override
                    public void failed(Throwable error) {
                    }

                    @Override
                    public void finished() {
                    }

                    @Override
                    public void amount(long size, long downloaded, double speed) {
                        // For 5,242,880 of 10,485,760 bytes, perc is 50.0, downloaded is 5 and
                        // total is 10, because bytes are divided by 1024 twice to give megabytes.
                        double perc = (double) downloaded / size * 100.0;
                        perc = Utils.round(perc, 1);
                        info.downloaded = Utils.round(downloaded / 1024.0 / 1024.0, 0);
                        info.percent = perc;
                        info.speed = Utils.round(speed, 2);
                        info.total = Utils.round(size / 1024.0 / 1024.0, 0);
                        notifyListener();
                    }

                    @Override
                    public void progress(int progress) {
                    }
                });
        } else {
            LOGGER.debug("Plugin '{}' found", ZSOLR);
        }
    }

    /**
     * The check is needed because callbacks reach this method through the stored listener, which
     * may be null if load was given none.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onReceive(info);
        }
    }

    @Override
    public LoadInfo getLoadInfo() {
        // Returns null until load has been called.
        return info;
    }

    @Override
    public void cancel() {
        // installer stays null if the plugin was found or load never ran, so cancel then does
        // nothing.
        if (installer != null) {
            installer.cancel();
        }
    }
}
