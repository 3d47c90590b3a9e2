/*
 * Supplies fixed settings for a local default profile through the single INSTANCE: the username
 * "default", the GUID "1" and a base directory under profiles/default. UserListener starts its
 * file-based sync manager with it.
 */
package com.galderia.azureus.ui.swt.browser.listener.user;

import java.io.File;

import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.quasatec.sync.manager.ISyncManagerConfig;

public class DefaultSyncManagerConfig implements ISyncManagerConfig {

    public static final DefaultSyncManagerConfig INSTANCE = new DefaultSyncManagerConfig();

    private DefaultSyncManagerConfig() {

    }

    @Override
    public String getSyncHost() {
        // No sync host exists here, so callers asking this config for one get
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public File getBaseDir() {
        File profilesDirectory = FileUtil.getUserFile("profiles/default");
        // The directory is created on first use, so callers receive an existing path.
        if (!profilesDirectory.exists()) {
            profilesDirectory.mkdirs();
        }
        return profilesDirectory;
    }

    @Override
    public String getUsername() {
        return "default";
    }

    @Override
    public String getGuid() {
        return "1";
    }
}
