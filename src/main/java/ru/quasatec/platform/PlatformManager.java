package ru.quasatec.platform;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.galderia.azureus.core.AzureusCore;

import org.lanlelin.azureus2.core3.config.impl.IValueCustomizator;

import ru.normevel.core.utils.PairValue;
import ru.quasatec.base.IShellNotifyIcon;
import ru.quasatec.plugins.platform.PlatformManagerException;

/**
 * The operating system's services to the program: its registry entries, identity, files and
 * folders, processes, tray icon and screen saver. PlatformManagerFactory gives the one instance.
 */
public interface PlatformManager extends IShellNotifyIcon {

    void startup(AzureusCore core) throws PlatformManagerException;

    boolean hasCapability(PlatformManagerCapabilities capability);

    String getVersion() throws PlatformManagerException;

    String getApplicationCommandLine() throws PlatformManagerException;

    void setDefDownloadDir(String def_dir) throws PlatformManagerException;

    List<IValueCustomizator> getValueCustomizators();

    String getPartnerId();

    Set<String> getPinstall();

    void setPInstallDate(String pin, long date);

    void setPOfferDate(String pin, long date);

    /** The pin's offer date first and its install date second. */
    PairValue<Long, Long> getPinstallDates(String pin);

    /** The bits of the shutdown types available: 1 shutdown, 2 hibernate, 4 sleep. */
    int getShutdownTypes();

    void removeCrashedFileIsUpdated(String dllName, String fileName) throws PlatformManagerException;

    List<File> getCrashFilesForDll(String dllName) throws PlatformManagerException;

    void SHChangeNotify();

    String getGUID();

    String getCampaignId();

    String getCampaignId(Map<String, Object> params);

    void updateCampaignId(Map<String, Object> params);

    String getOsArch();

    void setFileHidden(String filePath, boolean hidden) throws PlatformManagerException;

    boolean isFileHidden(String filePath) throws PlatformManagerException;

    /** The file's version: VersionMajor, VersionMinor, Release and Build. */
    Map<String, ?> getFileInfo(String filePath) throws PlatformManagerException;

    Long getInstallDate();

    void setInstallDate(Long timestamp);

    String getInstallLangId();

    boolean isWin7OrLater() throws PlatformManagerException;

    void regsvr32(String clsid, String path) throws PlatformManagerException;

    boolean isZbroadcastRegistered();

    int getProcessId(int type);

    void enableScreenSaver();

    void disableScreenSaver();

    String getShortPathName(String path);

    String getLongPathName(String path);

    void startBroadcast(int code, String uuid);

    String getUserAgent();

    /** The mutex's handle, 0 when it can't be created. */
    long createMutex(String name);

    /** The static int field of SWT's win32 OS class, 0 where there is none. */
    int getOSField(String fieldName);

    String getRegString(int h_key, String key, String value_name);

    String[] getRegSubKeys(int h_key, String key);

    String[] getRegKeyValues(int h_key, String key);

    void deleteRegKey(int h_key, String key, boolean recursive);

    String getChromePluginReg() throws Exception;

    void regChromePlugin(String content);
}
