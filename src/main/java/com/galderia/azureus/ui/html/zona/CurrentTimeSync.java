/*
 * Keeps a map from names to per-name value maps, saves it as JSON in the user file series.json,
 * and shares it through the sync register under the variable "current-times". A lazily created
 * singleton loads the file, registers itself as the value holder and hooks core shutdown. Callers
 * change entries through putLocal and persist them with fixCurrentTime. Remote merges arrive
 * through the handler's onSync, are copied into the local map and saved to disk without being
 * pushed back. localCurrentTimes is the copy written to disk, while map is the separate value the
 * sync register reads and replaces.
 */
package com.galderia.azureus.ui.html.zona;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreLifecycleAdapter;
import com.galderia.azureus.core.impl.AzureusCoreImpl;

import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.IValueHolder;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.quasatec.sync.manager.SyncVariableRegister;
import ru.quasatec.sync.manager.SyncableVariable;
import ru.quasatec.sync.manager.VarSyncMethodType;
import ru.quasatec.sync.manager.support.MapSyncVariableHandler;

public class CurrentTimeSync implements IValueHolder<Map<String, Map<String, Object>>>{
    private static final String CURRENT_TIME = "current-times";
    private static final String SERIES_FILE_NAME ="series.json";

    private static CurrentTimeSync INSTANCE;
    private static final Object lockObj = new Object();
    public static CurrentTimeSync getInstance() {
        init();
        return INSTANCE;
    }
    /**
     * Double-checked creation under lockObj, so concurrent first callers build only one instance;
     * getInstance calls this on every access.
     */
    public static void init() {
        if (INSTANCE == null) {
            synchronized (lockObj) {
                if (INSTANCE == null) {
                    INSTANCE = new CurrentTimeSync();
                }
            }
        }
    }

    private FileStore seriesStore;
    private Map<String, Map<String, Object >> localCurrentTimes = new HashMap<String, Map<String, Object >>();
    private Map<String, Map<String, Object >> map = new HashMap<String, Map<String, Object >>();
    private IValueHolder<Map<String, Map<String, Object >>> syncableWrapper;

    /**
     * Loads the file before registering, so map already holds the stored entries when this holder
     * is handed to the register.
     */
    private CurrentTimeSync(){
        loadLocalSeriesData();
        MapSyncVariableHandler<Map<String, Object >> typeHandler = new MapSyncVariableHandler<Map<String, Object >>(MapSyncVariableHandler.MapSyncType.MERGE) {
            @Override
            public void onSync(VarSyncMethodType syncMethodType, IValueHolder<Map<String, Map<String, Object >>> valueHolder, Map<String, Map<String, Object >> remoteValue) {
                // A null remote value leaves the holder unchanged, but the local copy is still
                // refreshed from the holder and saved.
                if (remoteValue != null) {
                    valueHolder.getValue().putAll(remoteValue);
                    valueHolder.setValue(remoteValue);
                }
                synchronized (CurrentTimeSync.this) {
                    localCurrentTimes.putAll(valueHolder.getValue());
                }
                // false saves to disk only, so a merge received from the remote side is not sent
                // straight back.
                fixCurrentTime(false);
            }
        };
        syncableWrapper = SyncVariableRegister.getInstance().registerVariable(CURRENT_TIME, this, typeHandler, SyncableVariable.ChangeScopeType.NONE);
        AzureusCoreImpl.getSingleton().addLifecycleListener(new AzureusCoreLifecycleAdapter() {
            @Override
            public void stopping(AzureusCore core) {
                // On core shutdown, saves to disk and also pushes the local map to the sync
                // variable.
                fixCurrentTime(true);
            }
        });

    }

    /**
     * An empty or unreadable file leaves both maps empty; exceptions are only printed.
     */
    private synchronized void loadLocalSeriesData() {
        try {
            seriesStore = new FileStore(FileUtil.getUserFile(SERIES_FILE_NAME));
            String jsonContent = seriesStore.load();
            if (StringHelper.isNotEmpty(jsonContent)) {
                this.localCurrentTimes = (Map<String, Map<String, Object >>) JSON.parse(jsonContent);
                for (Map.Entry<String,Map<String, Object >> entry :  localCurrentTimes.entrySet()){
                    // map gets a copy of each inner map, so merges into map do not alter the inner
                    // maps held by localCurrentTimes.
                    map.put(entry.getKey(), new HashMap<String, Object >(entry.getValue()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, Map<String, Object >> getValue() {
        return map;
    }

    @Override
    public void setValue(Map<String, Map<String, Object >> value) {
        map = value;
    }

    /**
     * Returns at once: the write runs on a new thread, and the method lock is held only while that
     * thread starts.
     */
    public synchronized void fixCurrentTime(final boolean remoteSync){

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    String json;
                    // Serialized under the lock that putLocal and the sync merge take.
                    synchronized (CurrentTimeSync.this) {
                        json = JSON.toString(localCurrentTimes);
                    }
                    // The file write happens outside the lock, so putLocal callers do not wait on
                    // disk I/O.
                    seriesStore.save(json);
                    if (remoteSync) {
                        syncableWrapper.setValue(localCurrentTimes);
                    }
                }
            })).start();
    }

    public Map<String, Object> getLocal(String name) {
        return localCurrentTimes.get(name);
    }
    /**
     * Changes stay in memory until the next fixCurrentTime call saves them.
     */
    public synchronized void putLocal(String name, Map<String, Object> param) {
        localCurrentTimes.put(name , param);
    }

}
