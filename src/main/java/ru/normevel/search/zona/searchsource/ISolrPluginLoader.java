package ru.normevel.search.zona.searchsource;

import ru.normevel.core.utils.IDataReceiver;

/**
 * Installs the local search index plugin and reports its progress.
 */
public interface ISolrPluginLoader {
    void load(IDataReceiver<LoadInfo> listener);

    LoadInfo getLoadInfo();

    void cancel();

    /**
     * The state of one install: download amounts and speed, the unpacking flag, or the error.
     */
    class LoadInfo {
        public boolean unpacking;
        public double percent;
        public double downloaded;
        public double total;
        public double speed;
        public String error;
    }
}
