/*
 * Implements the Windows platform manager as a process-wide singleton that routes its calls to a
 * native accessor (AEWin32Access) for registry access, process launching, shell operations and
 * file attributes. getSingleton builds the instance once under class_mon. The constructor
 * registers it for native events, which eventOccurred forwards to PlatformManagerListeners, and
 * fills a capability set from the native library's version; later calls test that set before using
 * optional native functions. File-type and protocol registration writes each value to both
 * HKEY_CLASSES_ROOT and HKEY_CURRENT_USER\Software\Classes, and
 * getAdditionalFileTypeRegistrationDetails checks for exactly the command format that registration
 * writes. Other groups of methods keep JVM option files behind a redirect line, manage
 * run-at-login and the default download folder, and cache identifier values (GUID, campaign id, OS
 * architecture) in fields after the first lookup.
 */
package ru.quasatec.platform.win32;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationDefaults;
import org.lanlelin.azureus2.core3.config.impl.CustomValue;
import org.lanlelin.azureus2.core3.config.impl.IValueCustomizator;
import org.lanlelin.azureus2.core3.logging.LogAlert;
import org.lanlelin.azureus2.core3.util.AEDiagnostics;
import org.lanlelin.azureus2.core3.util.AEDiagnosticsEvidenceGenerator;
import org.lanlelin.azureus2.core3.util.AEMonitor;
import org.lanlelin.azureus2.core3.util.AESemaphore;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.Constants;
import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.IndentWriter;
import org.lanlelin.azureus2.core3.util.SystemProperties;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.update.UpdateCheckInstance;
import org.lanlelin.azureus2.plugins.update.UpdateException;
import org.lanlelin.azureus2.plugins.update.UpdateInstaller;
import org.lanlelin.azureus2.plugins.update.UpdateInstallerListener;
import org.lanlelin.azureus2.plugins.update.UpdateManager;
import org.lanlelin.azureus2.plugins.update.UpdateManagerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.bencoder.ByteFormatter;
import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.SystemInfo;
import ru.normevel.core.utils.Utils;
import ru.normevel.security.CipherHelper;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.platform.PlatformManager;
import ru.quasatec.platform.PlatformManagerCapabilities;
import ru.quasatec.platform.PlatformManagerListener;
import ru.quasatec.platform.PlatformManagerPingCallback;
import ru.quasatec.platform.win32.access.AEWin32Access;
import ru.quasatec.platform.win32.access.AEWin32AccessException;
import ru.quasatec.platform.win32.access.AEWin32AccessListener;
import ru.quasatec.platform.win32.access.AEWin32Manager;
import ru.quasatec.platform.win32.access.impl.AEWin32AccessInterface;
import ru.quasatec.plugins.platform.PlatformManagerException;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.Variable;

public class PlatformManagerImpl implements PlatformManager, AEWin32AccessListener, AEDiagnosticsEvidenceGenerator {
    /**
     * The native short and long path calls report failure by returning text with this prefix
     * rather than by throwing, so getShortPathName and getLongPathName test for it and fall back
     * to the path they were given.
     */
    private static final String GET_SHORT_LONG_PATH_ERROR_PREFIX = "Error:";
    /**
     * Kept with a trailing backslash so a pin name can be appended directly, for example "rambler"
     * gives Software\Pinstall\rambler; where the key itself is meant, callers cut the last
     * character off with substring.
     */
    private static final String SOFTWARE_PINSTALL = "Software\\Pinstall\\";
    private static final Logger logger = LoggerFactory.getLogger(PlatformManagerImpl.class);
    /**
     * Result codes of getAdditionalFileTypeRegistrationDetails and checkCmd: nothing registered,
     * registered to this application's executable, or registered to some other command.
     */
    public static final int RT_NONE = 0;
    public static final int RT_AZ = 1;
    public static final int RT_OTHER = 2;
    /**
     * Not final, because the static block may replace it or append a suffix before any instance
     * exists.
     */
    public static String DLL_NAME = "zreg";
    public static final String ZONA_ASSOC = "Zona";
    public static final String NEW_MAIN_ASSOC = "Zona";
    public static final String OLD_MAIN_ASSOC = "BitTorrent";
    private static final String SOFTWARE_ZONA = "Software\\Zona";
    private static final String SOFTWARE_DWNLOADER_NET = "Software\\Dwnloader.net";
    private static final String SOFTWARE_ZVU = "Software\\Zvu.com";
    private static final String SOFTWARE_MP3POISK = "Software\\mp3poisk";
    private static final String SOFTWARE_XUK = "Software\\xuk";
    private static final String SOFTWARE_ZAYCEV = "Software\\Zaycev";
    /**
     * Both flags are read and written only while class_mon is held in getSingleton.
     */
    private static boolean initialising = false;
    private static boolean init_tried = false;
    /**
     * Read once from the boolean system property FAKE_ZONA_EXE; when true,
     * getApplicationEXELocation returns a fixed path without checking that the file exists.
     */
    private static final boolean fakeZonaExe;
    private static PlatformManagerImpl singleton = null;
    private static AEMonitor class_mon = new AEMonitor("PlatformManager");
    /**
     * Obtained during field initialisation, which runs before the constructor body, so the
     * constructor can already register itself as a listener and initializeCapabilities can query
     * the accessor.
     */
    private final AEWin32Access access = AEWin32Manager.getAccessor(true);
    /**
     * Filled only by initializeCapabilities during construction and only read afterwards, through
     * hasCapability and checkCapability.
     */
    private final Set capabilitySet = new HashSet();
    private final String app_name;
    private final String app_exe_name;
    /**
     * A plain ArrayList, so addListener, removeListener and the index loop in eventOccurred are
     * not coordinated with each other.
     */
    private List listeners = new ArrayList();
    private String osArch;
    /**
     * Cache for getApplicationEXELocation; it is reset to null after a failed lookup so the next
     * call searches again.
     */
    private File zona_exe;
    /**
     * Set in a finally block after the first lookup, so the user-visible alert for a missing
     * executable is logged at most once per instance.
     */
    private boolean zona_exe_checked;
    /**
     * Lazily filled caches for getGUID and getCampaignId; null means no lookup has produced a
     * value yet.
     */
    private String guid;
    private String campaignId;
    /**
     * Cached result of the reflective class lookup in getOSField, loaded on first use.
     */
    private Class<?> os;

    static {
        fakeZonaExe = Boolean.getBoolean("FAKE_ZONA_EXE");
        // The property key is the current DLL_NAME value, so a property named zreg replaces the
        // whole name and no suffix is added to it. Otherwise, an os.arch such as "amd64" contains
        // "64" and the name becomes "zreg64", while "x86" leaves it unchanged.
        if (System.getProperty(DLL_NAME, null) != null) {
            DLL_NAME = System.getProperty(DLL_NAME);
        } else if (System.getProperty("os.arch", "").contains("64")) {
            DLL_NAME += "64";
        }
    }

    /**
     * Returns the single instance, constructing it on the first call. Construction is attempted
     * only once: if the constructor throws, init_tried stays true and every later call skips
     * creation and returns the still-null singleton instead of retrying.
     */
    public static PlatformManagerImpl getSingleton()
            throws PlatformManagerException {
        try {
            // Holding class_mon for the whole method keeps concurrent first callers from building
            // two instances.
            class_mon.enter();
            if (singleton != null) {
                return singleton;
            }
            try {
                // The flag is set only while construction runs; finding it already set means the
                // same path re-entered during construction, which is reported but not stopped.
                if (initialising) {
                    System.err.println("PlatformManager: recursive entry during initialisation");
                }
                initialising = true;
                if (!init_tried) {
                    init_tried = true;
                    try {
                        singleton = new PlatformManagerImpl();
                        // Runs right after the field is assigned, so the registry and permission
                        // repairs happen once per process; applyPatches catches its own failures.
                        singleton.applyPatches();
                        System.out.println("Current zreg version: " + singleton.getVersion());
                    } catch (PlatformManagerException e) {
                        throw e;
                    } catch (Throwable e) {
                        if (e instanceof PlatformManagerException) {
                            throw ((PlatformManagerException) e);
                        } else {
                            // Any non-PlatformManagerException failure, including errors loading
                            // native code, is wrapped so callers only handle one exception type.
                            throw new PlatformManagerException(
                                    "Win32Platform: failed to initialise", e);
                        }
                    }
                }
            } finally {
                // Cleared in finally so a failed construction does not leave the re-entry flag
                // set.
                initialising = false;
            }
            return (singleton);
        } finally {
            class_mon.exit();
        }
    }

    /**
     * Registers for native events before anything else, then derives the executable name from the
     * application name (an application named "App" gives "App.exe") and builds the capability set
     * from the native library.
     */
    protected PlatformManagerImpl() throws PlatformManagerException {
        access.addListener(this);
        app_name = SystemProperties.getApplicationName();
        app_exe_name = app_name + ".exe";
        initializeCapabilities();
    }

    /**
     * With the native accessor disabled only GetVersion is offered. Otherwise a base set is always
     * added, and further entries depend on the library version through compareVersions >= 0. For
     * example, version "1.30" gains CopyFilePermissions (unless on Windows 95/98/ME),
     * TestNativeAvailability, TraceRouteAvailability, PingAvailability, FileAttributes,
     * FileInformation, SysTrayIcon, IsWin7OrLater, ProcidDllMerged and StartBroadcast, but not
     * GetComputerName, CreateMutex, GetLongPathName or EnumRegValues.
     */
    private void initializeCapabilities() {
        if (access.isEnabled()) {
            capabilitySet.add(PlatformManagerCapabilities.CreateCommandLineProcess);
            capabilitySet.add(PlatformManagerCapabilities.GetUserDataDirectory);
            capabilitySet.add(PlatformManagerCapabilities.RecoverableFileDelete);
            capabilitySet.add(PlatformManagerCapabilities.RegisterFileAssociations);
            capabilitySet.add(PlatformManagerCapabilities.ShowFileInBrowser);
            capabilitySet.add(PlatformManagerCapabilities.GetVersion);
            capabilitySet.add(PlatformManagerCapabilities.SetTCPTOSEnabled);
            capabilitySet.add(PlatformManagerCapabilities.ComputerIDAvailability);
            String version = access.getVersion();
            logger.info("Loaded zreg.dll version - " + version);
            // CopyFilePermissions also needs a system newer than Windows 95/98/ME, whatever the
            // library version.
            if (Constants.compareVersions(version, "1.11") >= 0 && !Constants.isWindows9598ME) {
                capabilitySet.add(PlatformManagerCapabilities.CopyFilePermissions);
            }
            if (Constants.compareVersions(version, "1.12") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.TestNativeAvailability);
            }
            if (Constants.compareVersions(version, "1.14") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.TraceRouteAvailability);
            }
            if (Constants.compareVersions(version, "1.15") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.PingAvailability);
            }
            if (Constants.compareVersions(version, "1.26") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.FileAttributes);
                capabilitySet.add(PlatformManagerCapabilities.FileInformation);
            }
            // RunAtLogin is added for every enabled accessor regardless of version, between the
            // version-gated groups.
            capabilitySet.add(PlatformManagerCapabilities.RunAtLogin);
            if (Constants.compareVersions(version, "1.28") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.SysTrayIcon);
                capabilitySet.add(PlatformManagerCapabilities.IsWin7OrLater);
            }
            if (Constants.compareVersions(version, "1.29") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.ProcidDllMerged);
            }
            if (Constants.compareVersions(version, "1.30") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.StartBroadcast);
            }
            if (Constants.compareVersions(version, "1.31") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.GetComputerName);
            }
            if (Constants.compareVersions(version, "1.32") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.CreateMutex);
            }
            if (Constants.compareVersions(version, "1.33") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.GetLongPathName);
            }
            if (Constants.compareVersions(version, "1.34") >= 0) {
                capabilitySet.add(PlatformManagerCapabilities.EnumRegValues);
            }
        } else {
            capabilitySet.add(PlatformManagerCapabilities.GetVersion);
        }
    }

    /**
     * Performs two one-time repairs at startup. The first step resolves the executable (throwing,
     * and so skipping the icon repair, when it is missing) and rewrites the ZONA_ASSOC DefaultIcon
     * value to torrent.ico in the application directory. The second copies the application
     * directory's permissions onto the files in it, guarded by the configuration flag
     * "platform.win32.permfixdone2". The flag is set in finally, so a failing copy is still never
     * tried again.
     */
    protected void applyPatches() {
        try {
            getApplicationEXELocation();
            String iconValue = access.readStringValue(AEWin32Access.HKEY_CLASSES_ROOT,
                    ZONA_ASSOC + "\\DefaultIcon", "");
            String correctValue = new File(getApplicationPath(), "torrent.ico").getAbsolutePath();
            // Only icon values that mention this application's executable are rewritten, leaving
            // DefaultIcon values written by other programs untouched; a missing key makes the read
            // throw, which the catch below ignores.
            if (iconValue.indexOf(app_exe_name) != -1 && !iconValue.equals(correctValue)) {
                writeStringToHKCRandHKCU(ZONA_ASSOC + "\\DefaultIcon", "", correctValue);
            }
        } catch (Throwable e) {
        }
        if (hasCapability(PlatformManagerCapabilities.CopyFilePermissions) &&
                !COConfigurationManager.getBooleanParameter("platform.win32.permfixdone2", false)) {
            try {
                String path = SystemProperties.getApplicationPath();
                // The trailing separator is removed so the File names the directory itself, for
                // example "C:\App\" becomes "C:\App".
                if (path.endsWith(File.separator)) {
                    path = path.substring(0, path.length() - 1);
                }
                File base = new File(path);
                // The directory is both the permission source and the folder scanned, so each file
                // directly inside it receives the directory's permissions.
                fixPermissions(base, base);
            } catch (Throwable f) {
            } finally {
                COConfigurationManager.setParameter("platform.win32.permfixdone2", true);
            }
        }
    }

    /**
     * Copies the permissions of reference onto each plain file directly inside dir; subdirectories
     * are skipped, not descended into. A null listing (not a directory, or an I/O error) returns
     * quietly, while a failure on one file throws and stops the remaining files.
     */
    protected void fixPermissions(File reference, File dir)
            throws PlatformManagerException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile()) {
                copyFilePermissions(reference.getAbsolutePath(), f.getAbsolutePath());
            }
        }
    }

    /**
     * Index appended to the executable path in DefaultIcon values, giving for example
     * "C:\App\App.exe,0".
     */
    protected int getIconIndex() throws PlatformManagerException {
        return (0);
    }

    public String getVersion() {
        return (access.getVersion());
    }

    private String getApplicationPath() {
        return SystemProperties.getApplicationPath();
    }


    /**
     * Resolves the executable in this order: the application path plus the exe name, then the
     * install directory the native accessor reports for app_name. A found file is cached in
     * zona_exe. A missing file throws PlatformManagerException, logs a LogAlert only on the first
     * failure and leaves the cache empty so the next call searches again.
     */
    protected File getApplicationEXELocation()
            throws PlatformManagerException {
        if (fakeZonaExe) {
            return new File("C:\\Program Files (x86)\\Zona\\Zona.exe");
        }
        if (zona_exe == null) {
            try {
                String path = SystemProperties.getApplicationPath();
                zona_exe = new File(path + File.separator + app_exe_name).getAbsoluteFile();
                if (!zona_exe.exists()) {
                    try {
                        path = access.getApplicationInstallDir(app_name);
                        zona_exe = new File(path + File.separator + app_exe_name).getAbsoluteFile();
                        // The exception thrown here is caught by the empty catch just below, so
                        // the reported failure comes from the existence check after this block,
                        // which uses whichever path was tried last.
                        if (!zona_exe.exists()) {
                            throw new PlatformManagerException(app_exe_name + " not found in " + path + ", please re-install");
                        }
                    } catch (Throwable e) {
                    }
                }
                if (!zona_exe.exists()) {
                    String msg = app_exe_name + " not found in " + path + " - can't check file associations. Please re-install " + app_name;
                    // Cleared so a later call retries the search instead of returning a file known
                    // to be missing.
                    zona_exe = null;
                    if (!zona_exe_checked) {
                        org.lanlelin.azureus2.core3.logging.Logger.log(new LogAlert(false, 1, msg));
                    }
                    throw new PlatformManagerException(msg);
                }
            } finally {
                // Set in finally, on success and on failure alike, so only the first failure
                // raises the alert.
                zona_exe_checked = true;
            }
        }
        return (zona_exe);
    }

    public int getPlatformType() {
        return (1);
    }

    @Deprecated
    public String getUserDataDirectory() throws PlatformManagerException {
        try {
            String result = access.getUserAppData();
            if (StringHelper.isEmpty(result)) throw new PlatformManagerException("APPDATA is empty in register");
            result += SystemProperties.SEP + app_name + SystemProperties.SEP;
            return result;
        } catch (Throwable e) {
            throw new PlatformManagerException("Failed to read registry details", e);
        }
    }

    /**
     * Prefers the native computer name when the GetComputerName capability exists, and otherwise,
     * or when that is empty or fails, falls back to the COMPUTERNAME environment variable. An
     * empty result from both becomes null, and native failures are passed to ExceptionHelper
     * instead of propagating.
     */
    public String getComputerName() {
        String ret = null;
        if (hasCapability(PlatformManagerCapabilities.GetComputerName)) {
            try {
                ret = access.getComputerName();
            } catch (Throwable e) {
                ExceptionHelper.handleThrowable(e);
            }
        }
        if (StringHelper.isEmpty(ret)) {
            ret = System.getenv("COMPUTERNAME");
        }
        return !StringHelper.isEmpty(ret) ? ret : null;
    }

    /**
     * Ids outside 1 to 4 return null rather than throwing. Each native folder lookup failure is
     * wrapped in PlatformManagerException, while id 1 goes through getUserDataDirectory and its
     * own wrapping.
     */
    public File getLocation(long locationId)
            throws PlatformManagerException {
        // 1 - user data, 2 - music, 3 - documents, 4 - videos
        if (locationId == 1L) {
            return new File(getUserDataDirectory());
        } else if (locationId == 2L) {
            try {
                return new File(access.getUserMusicDir());
            } catch (Throwable e) {
                throw new PlatformManagerException("Failed to read registry details", e);
            }
        } else if (locationId == 3L) {
            try {
                return new File(access.getUserDocumentsDir());
            } catch (Throwable e) {
                throw new PlatformManagerException("Failed to read registry details", e);
            }
        } else if (locationId == 4L) {
            try {
                return new File(access.getUserVideoDir());
            } catch (Throwable e) {
                throw new PlatformManagerException("Failed to read registry details", e);
            }
        } else {
            return (null);
        }
    }

    /**
     * The line that the local .vmoptions file must contain; ${APPDATA} stays literal here and is
     * resolved by whatever reads the option file.
     */
    private String getJVMOptionRedirect() {
        return ("-include-options ${APPDATA}\\" + SystemProperties.getApplicationName() + "\\java.vmoptions");
    }

    /**
     * Returns exactly two files: [0] sits next to the executable and is named after it, for
     * example "App.exe.vmoptions", and [1] is java.vmoptions in the user path. When the executable
     * cannot be found it returns an empty array, which callers detect by checking for a length
     * other than 2.
     */
    private File[] getJVMOptionFiles() {
        try {
            File applicationEXE = getApplicationEXELocation();
            File localVMO = new File(applicationEXE.getParent(), applicationEXE.getName() + ".vmoptions");
            return new File[]{localVMO, new File(SystemProperties.getUserPath(), "java.vmoptions")};
        } catch (Throwable e) {
            return (new File[0]);
        }
    }

    /**
     * Checks the preconditions for editing JVM options and returns the per-user options file. The
     * vendor must start with "sun " or "oracle " after lower-casing ("Oracle Corporation" passes,
     * other vendors fail). The local file must exist and contain the redirect line. The nolink
     * exception thrown inside the try is caught by the catch below and reported through the
     * accesserror message.
     */
    private File checkAndGetLocalVMOptionFile()
            throws PlatformManagerException {
        String prop = System.getProperty("java.vendor", "<unknown>");
        if (!prop.toLowerCase().startsWith("sun ") && !prop.toLowerCase().startsWith("oracle ")) {
            throw (new PlatformManagerException(MessageText.getString("platform.jvmopt.sunonly", new String[]{prop})));
        }
        File[] files = getJVMOptionFiles();
        if (files.length != 2) {
            throw (new PlatformManagerException(MessageText.getString("platform.jvmopt.configerror")));
        }
        File localVMO = files[0];
        if (localVMO.exists()) {
            try {
                String contents = FileUtil.readFileAsString(localVMO, -1);
                if (!contents.contains(getJVMOptionRedirect())) {
                    throw (new PlatformManagerException(MessageText.getString("platform.jvmopt.nolink")));
                }
                return (files[1]);
            } catch (Throwable e) {
                throw (new PlatformManagerException(MessageText.getString("platform.jvmopt.accesserror", new String[]{Debug.getNestedExceptionMessage(e)})));
            }
        } else {
            throw (new PlatformManagerException(MessageText.getString("platform.jvmopt.nolinkfile")));
        }
    }

    public File getVMOptionFile()
            throws PlatformManagerException {
        // Creates an empty user options file when none exists; a failed creation is ignored and
        // the file is returned anyway.
        checkCapability(PlatformManagerCapabilities.AccessExplicitVMOptions);
        File my_vmoption_file = checkAndGetLocalVMOptionFile();
        if (!my_vmoption_file.exists()) {
            try {
                my_vmoption_file.createNewFile();
            } catch (Throwable e) {
            }
        }
        return (my_vmoption_file);
    }

    /**
     * Reads the user options file as UTF-8 and returns one entry per non-blank line, trimmed; a
     * missing file yields an empty array. Every failure, including the capability and precondition
     * checks done by checkAndGetLocalVMOptionFile, surfaces as PlatformManagerException.
     */
    public String[] getExplicitVMOptions()
            throws PlatformManagerException {
        checkCapability(PlatformManagerCapabilities.AccessExplicitVMOptions);
        File my_vmoption_file = checkAndGetLocalVMOptionFile();
        try {
            List my_options = new ArrayList();
            if (my_vmoption_file.exists()) {
                LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(my_vmoption_file), "UTF-8"));
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        line = line.trim();
                        if (line.length() > 0) {
                            my_options.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }
            }
            return (String[]) my_options.toArray(new String[my_options.size()]);
        } catch (Throwable e) {
            throw (new PlatformManagerException(MessageText.getString("platform.jvmopt.accesserror", new String[]{Debug.getNestedExceptionMessage(e)})));
        }
    }

    /**
     * Replaces the user options file with one option per line, in UTF-8. The current file is first
     * renamed to "<name>.bak", replacing any older backup. When the user file does not exist, the
     * block below is skipped and nothing is written.
     */
    public void setExplicitVMOptions(String[] options)
            throws PlatformManagerException {
        checkCapability(PlatformManagerCapabilities.AccessExplicitVMOptions);
        File my_vmoption_file = checkAndGetLocalVMOptionFile();
        try {
            List my_options = new ArrayList();
            if (my_vmoption_file.exists()) {
                File new_backup = new File(my_vmoption_file.getParentFile(), my_vmoption_file.getName() + ".bak");
                if (new_backup.exists()) {
                    new_backup.delete();
                }
                // The rename must succeed before writing, so the previous contents survive as the
                // backup even if the write fails halfway.
                if (!my_vmoption_file.renameTo(new_backup)) {
                    throw (new Exception("Failed to move " + my_vmoption_file + " to " + new_backup));
                }
                // ok turns true only after every option has been printed; otherwise the partial
                // new file is deleted and the backup renamed back into place.
                boolean ok = false;
                try {
                    PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(my_vmoption_file), "UTF-8"));
                    try {
                        for (String string : options) {
                            out.println(string);
                        }
                        ok = true;
                    } finally {
                        out.close();
                    }
                } finally {
                    if (!ok) {
                        my_vmoption_file.delete();
                        new_backup.renameTo(my_vmoption_file);
                    }
                }
            }
        } catch (Throwable e) {
            throw (new PlatformManagerException(MessageText.getString("platform.jvmopt.accesserror", new String[]{Debug.getNestedExceptionMessage(e)})));
        }
    }

    /**
     * True only when the HKCU Run value named after the application starts with the executable's
     * absolute path, so the " /MINIMIZED" suffix written by setRunAtLogin still matches. A missing
     * value or any read failure gives false.
     */
    public boolean getRunAtLogin()
            throws PlatformManagerException {
        File az_exe = getApplicationEXELocation();
        if (az_exe == null || !az_exe.exists()) {
            return (false);
        }
        try {
            String rda_str = access.readStringValue(AEWin32Access.HKEY_CURRENT_USER,
                    "Software\\Microsoft\\Windows\\CurrentVersion\\Run",
                    app_name);
            return (rda_str.startsWith(az_exe.getAbsolutePath()));
        } catch (Throwable e) {
            return (false);
        }
    }

    /**
     * Enabling writes the Run value as the executable path plus " /MINIMIZED", for example
     * "C:\App\App.exe /MINIMIZED"; disabling deletes that value. Registry failures are logged and
     * rethrown as PlatformManagerException.
     */
    public void setRunAtLogin(boolean enabled)
            throws PlatformManagerException {
        logger.debug("Регистрация приложения в автозагрузку");
        File azExe = getApplicationEXELocation();
        if (azExe == null || !azExe.exists()) {
            return;
        }
        try {
            String regKeyPath = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
            if (enabled) {
                access.writeStringValue(
                        AEWin32Access.HKEY_CURRENT_USER,
                        regKeyPath,
                        app_name,
                        azExe.getAbsolutePath() + " /MINIMIZED");
            } else {
                access.deleteValue(AEWin32Access.HKEY_CURRENT_USER, regKeyPath, app_name);
            }
        } catch (Throwable e) {
            logger.error("Ошибка при регистрации приложения в автозагрузку", e);
            throw new PlatformManagerException("Failed to write 'run at login' key", e);
        }
    }

    /**
     * Updates the configuration default first and then the HKCU DownloadsDir value that
     * DownloadDirCustomizator reads later. A registry failure throws after the default has already
     * changed.
     */
    @Override
    public void setDefDownloadDir(String def_dir)
            throws PlatformManagerException {
        logger.debug("Сохранение пути для загрузок в реестр");
        ConfigurationDefaults.getInstance().setStringParameter("Default save path", def_dir);
        try {
            access.writeStringValue(AEWin32Access.HKEY_CURRENT_USER,
                    SOFTWARE_ZONA,
                    "DownloadsDir",
                    def_dir);
        } catch (AEWin32AccessException e) {
            logger.error("Ошибка при смене папки для загрузок", e);
            throw new PlatformManagerException("Failed to write 'downloads dir' key", e);
        }
    }

    /**
     * Returns the PID value under SOFTWARE_ZONA, or null when it cannot be read.
     */
    @Override
    public String getPartnerId() {
        try {
            return access.readStringValue(AEWin32Access.HKEY_CURRENT_USER, SOFTWARE_ZONA, "PID");
        } catch (AEWin32AccessException e) {
            logger.error("Ошибка при получении partnerId", e.getMessage());
            return null;
        }
    }


    /**
     * Merges the comma-separated "pinstall" values from each listed HKCU key. The LinkedHashSet
     * keeps first-seen order and drops duplicates, so "a,b" under one key and "b,c" under a later
     * one give [a, b, c]. Entries are not trimmed, so "a, b" yields "a" and " b".
     */
    @Override
    public Set<String> getPinstall() {
        Set<String> curPins = new LinkedHashSet<String>();
        curPins.addAll(getPinstallInternal(SOFTWARE_ZONA));
        curPins.addAll(getPinstallInternal(SOFTWARE_DWNLOADER_NET));
        curPins.addAll(getPinstallInternal(SOFTWARE_ZVU));
        curPins.addAll(getPinstallInternal(SOFTWARE_MP3POISK));
        curPins.addAll(getPinstallInternal(SOFTWARE_XUK));
        curPins.addAll(getPinstallInternal(SOFTWARE_ZAYCEV));
        // Drops the trailing backslash of SOFTWARE_PINSTALL to address the key itself,
        // Software\Pinstall.
        curPins.addAll(getPinstallInternal(SOFTWARE_PINSTALL.substring(0, SOFTWARE_PINSTALL.length() - 1)));
        return curPins;
    }

    /**
     * A missing key or value contributes nothing. An empty value still splits into one empty
     * string, so the merged set can contain "".
     */
    private List<String> getPinstallInternal(String path) {
        try {
            String value = access.readStringValue(AEWin32Access.HKEY_CURRENT_USER, path, "pinstall");
            return Arrays.asList(value.split(","));
        } catch (AEWin32AccessException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Overwrites the whole pinstall value under Software\Pinstall only; the other keys read by
     * getPinstall are left as they are. Failures are logged, not thrown.
     */
    public void setPinstall(String pinstall) {
        try {
            access.writeStringValue(AEWin32Access.HKEY_CURRENT_USER,
                    SOFTWARE_PINSTALL.substring(0, SOFTWARE_PINSTALL.length() - 1),
                    "pinstall", pinstall);
        } catch (AEWin32AccessException e) {
            logger.error("Ошибка при записи pinstall", e);
        }
    }

    /**
     * Stores the time under a per-pin subkey, Software\Pinstall\<pin>, as a decimal string;
     * failures are only logged.
     */
    @Override
    public void setPInstallDate(String pin, long date) {
        try {
            access.writeStringValue(
                    AEWin32Access.HKEY_CURRENT_USER,
                    SOFTWARE_PINSTALL + pin, "installDate", String.valueOf(date));
        } catch (AEWin32AccessException e) {
            logger.error("Ошибка при записи " + pin + " " + date);
        }
    }

    /**
     * Same layout as setPInstallDate, under the value name offerDate.
     */
    @Override
    public void setPOfferDate(String pin, long date) {
        try {
            access.writeStringValue(
                    AEWin32Access.HKEY_CURRENT_USER,
                    SOFTWARE_PINSTALL + pin, "offerDate", String.valueOf(date));
        } catch (AEWin32AccessException e) {
            logger.error("Ошибка при записи " + pin + " " + date);
        }
    }

    /**
     * Reads both values independently, ignoring failures, so either element may be null. The pair
     * holds the offer date first and the install date second, the reverse of the order in which
     * they are read.
     */
    @Override
    public PairValue<Long, Long> getPinstallDates(String pin) {
        String installDate = null;
        String offerDate = null;
        try {
            installDate = access.readStringValue(AEWin32Access.HKEY_CURRENT_USER,
                    SOFTWARE_PINSTALL + pin, "installDate");
        } catch (Exception e) {
        }
        try {
            offerDate = access.readStringValue(AEWin32Access.HKEY_CURRENT_USER,
                    SOFTWARE_PINSTALL + pin, "offerDate");
        } catch (Exception e) {
        }
        return new PairValue<Long, Long>(offerDate == null ? null :
                Utils.toLong(offerDate, null, false), installDate == null ? null :
                Utils.toLong(installDate, null, false));
    }

    /**
     * Returns 0 when the value is missing or not a decimal number, after logging the error.
     */
    public long getRamblerInstallDate() {
        try {
            return Long.parseLong(access.readStringValue(AEWin32Access.HKEY_CURRENT_USER,
                    SOFTWARE_PINSTALL + "rambler", "installDate"));
        } catch (Exception e) {
            logger.error("Ошибка при чтении rambler installDate", e);
            return 0;
        }
    }

    @Override
    public int getShutdownTypes() {
        // shutdown (1) and sleep (4) are always available, hibernate (2) only when enabled
        int ret = 5;
        // With hibernation available the result becomes 5 | 2 = 7; otherwise it stays 5.
        if (canHibernate()) {
            ret |= 2;
        }
        return ret;
    }

    /**
     * On Windows 7 or later, answers from the HibernateEnabled DWORD, where non-zero means true.
     * Older systems run reg query, take the line starting with "Heuristics", decode its third
     * whitespace-separated token with ByteFormatter and test the lowest bit of byte index 6. Any
     * failure, including decoded data shorter than seven bytes, returns false.
     */
    private boolean canHibernate() {
        Process p = null;
        try {
            if (Constants.isWindows7OrHigher) {
                return access.readWordValue(AEWin32Access.HKEY_LOCAL_MACHINE, "System\\CurrentControlSet\\Control\\Power", "HibernateEnabled") != 0;
            }
            p = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/C", "reg query \"HKLM\\System\\CurrentControlSet\\Control\\Session Manager\\Power\" /v Heuristics"});
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = lnr.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("Heuristics")) {
                    // In reg query output the line reads name, type, data, so index 2 is the data
                    // token.
                    String s = line.split("[\\s]+")[2].trim();
                    byte[] b = ByteFormatter.decodeString(s);
                    return (b[6] & 1) != 0;
                }
            }
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            // The process's pipes are closed with it, whichever way the reading ended.
            if (p != null) {
                try {
                    p.getOutputStream().close();
                    p.getInputStream().close();
                    p.getErrorStream().close();
                } catch (IOException e) {
                }
                p.destroy();
            }
        }
    }

    /**
     * Always registers the diagnostics generator, and does the rest only when the capability set
     * holds AccessExplicitVMOptions. After a completed migration it refreshes a ".lastgood" copy
     * of the user options file whenever that file is newer. Before migration it starts a
     * background thread, but only when the plugin with id "zupdater" is loaded.
     */
    public void startup(AzureusCore core)
            throws PlatformManagerException {
        AEDiagnostics.addEvidenceGenerator(this);
        if (!hasCapability(PlatformManagerCapabilities.AccessExplicitVMOptions)) {
            return;
        }
        if (COConfigurationManager.getBooleanParameter("platform.win32.vmo.migrated", false)) {
            try {
                File local_options = checkAndGetLocalVMOptionFile();
                if (local_options.exists()) {
                    File backup = new File(local_options.getParentFile(), local_options.getName() + ".lastgood");
                    if (!backup.exists() || local_options.lastModified() > backup.lastModified()) {
                        FileUtil.copyFile(local_options, backup);
                    }
                }
            } catch (Throwable e) {
                Debug.out(e);
            }
        } else {
            // Failures are counted by the worker's catch below, so after three failed starts
            // (counts 1, 2, 3) the fourth start returns here and migration is never tried again.
            int fail_count = COConfigurationManager.getIntParameter("platform.win32.vmo.migrated.fails", 0);
            if (fail_count >= 3) {
                Debug.out("Not attempting vmoption migration due to previous failures, please perform a full install to fix this");
                return;
            }
            if (core.getPluginManager().getPluginInterfaceByID("zupdater") != null) {
                new AEThread2("win32.vmo", true) {
                    @Override
                    public void run() {
                        try {
                            String redirect = getJVMOptionRedirect();
                            File[] option_files = getJVMOptionFiles();
                            if (option_files.length != 2) {
                                return;
                            }
                            File problem_file = option_files[0];
                            File backup_file = new File(problem_file.getParentFile(), problem_file.getName() + ".old");
                            File local_options = option_files[1];
                            // No local options file yet: the redirect line is written directly
                            // when the application directory is writable, and otherwise through an
                            // update installer.
                            if (!problem_file.exists()) {
                                if (FileUtil.canReallyWriteToAppDirectory()) {
                                    if (!FileUtil.writeStringAsFile(problem_file, redirect + "\r\n")) {
                                        Debug.out("Failed to write to " + problem_file);
                                    }
                                } else {
                                    // getInstaller can wait up to five minutes and returns null
                                    // when no installer can be made; returning here leaves the
                                    // migration neither marked done nor counted as failed, so it
                                    // is tried again on the next start.
                                    UpdateInstaller installer = getInstaller(core);
                                    if (installer == null) {
                                        return;
                                    }
                                    if (!informUpdateRequired()) {
                                        return;
                                    }
                                    // The installer first receives the content as a named resource
                                    // and then a move action that places that resource at the
                                    // local options path.
                                    installer.addResource("redirect", new ByteArrayInputStream((redirect + "\r\n").getBytes("UTF-8")));
                                    installer.addMoveAction("redirect", problem_file.getAbsolutePath());
                                    // The worker blocks on this semaphore until the listener
                                    // reports completion or failure. The failure is passed out
                                    // through a one-element array because the anonymous class
                                    // cannot assign a local variable; it is rethrown so the catch
                                    // below counts it.
                                    final AESemaphore sem = new AESemaphore("vmopt");
                                    final UpdateException[] error = new UpdateException[]{null};
                                    installer.installNow(new UpdateInstallerListener() {
                                        public void reportProgress(String string) {
                                        }

                                        public void complete() {
                                            sem.release();
                                        }

                                        @Override
                                        public void failed(UpdateException e) {
                                            error[0] = e;
                                            sem.release();
                                        }
                                    });
                                    sem.reserve();
                                    if (error[0] != null) {
                                        throw (error[0]);
                                    }
                                }
                            } else {
                                // A local file already exists. If it already holds the redirect,
                                // the only job left is restoring the user options from the ".old"
                                // backup when the user file is missing.
                                String existing_contents = FileUtil.readFileAsString(problem_file, -1);
                                if (existing_contents.contains(redirect)) {
                                    if (backup_file.exists() && !local_options.exists()) {
                                        if (!FileUtil.copyFile(backup_file, local_options)) {
                                            Debug.out("Failed to copy " + backup_file + " to " + local_options);
                                        }
                                    }
                                } else if (!existing_contents.contains("-include-options")) {
                                    if (FileUtil.canReallyWriteToAppDirectory()) {
                                        if (backup_file.exists()) {
                                            backup_file.delete();
                                        }
                                        // If the rename fails, only a message is logged and the
                                        // code still reaches the line that marks the migration
                                        // done.
                                        if (problem_file.renameTo(backup_file)) {
                                            if (!local_options.exists()) {
                                                if (!FileUtil.copyFile(backup_file, local_options)) {
                                                    Debug.out("Failed to copy " + backup_file + " to " + local_options);
                                                }
                                            }
                                            if (!FileUtil.writeStringAsFile(problem_file, redirect + "\r\n")) {
                                                Debug.out("Failed to write to " + problem_file);
                                            }
                                        } else {
                                            Debug.out("Rename of " + problem_file + " to " + backup_file + " failed");
                                        }
                                    } else {
                                        // Installer route for the same rewrite: remove an older
                                        // backup, move the file to the backup, write the user copy
                                        // from the contents already read when it is missing, and
                                        // finally write the redirect.
                                        UpdateInstaller installer = getInstaller(core);
                                        if (installer == null) {
                                            return;
                                        }
                                        if (!informUpdateRequired()) {
                                            return;
                                        }
                                        if (backup_file.exists()) {
                                            installer.addRemoveAction(backup_file.getAbsolutePath());
                                        }
                                        installer.addMoveAction(problem_file.getAbsolutePath(), backup_file.getAbsolutePath());
                                        if (!local_options.exists()) {
                                            installer.addResource("local_options", new ByteArrayInputStream(existing_contents.getBytes("UTF-8")));
                                            installer.addMoveAction("local_options", local_options.getAbsolutePath());
                                        }
                                        installer.addResource("redirect", new ByteArrayInputStream((redirect + "\r\n").getBytes("UTF-8")));
                                        installer.addMoveAction("redirect", problem_file.getAbsolutePath());
                                        final AESemaphore sem = new AESemaphore("vmopt");
                                        final UpdateException[] error = new UpdateException[]{null};
                                        installer.installNow(new UpdateInstallerListener() {
                                            public void reportProgress(String s) {
                                            }

                                            public void complete() {
                                                sem.release();
                                            }

                                            @Override
                                            public void failed(UpdateException e) {
                                                error[0] = e;
                                                sem.release();
                                            }
                                        });
                                        sem.reserve();
                                        if (error[0] != null) {
                                            throw (error[0]);
                                        }
                                    }
                                }
                            }
                            // Reached on every path that neither threw nor returned early,
                            // including paths that only logged a failed write.
                            COConfigurationManager.setParameter("platform.win32.vmo.migrated", true);
                        } catch (Throwable e) {
                            // fail_count is the value read when startup ran, so each failed start
                            // raises the stored count by exactly one.
                            COConfigurationManager.setParameter("platform.win32.vmo.migrated.fails", fail_count + 1);
                            Debug.out("vmoption migration failed", e);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Waits until every known update check instance is complete or cancelled, polling every five
     * seconds for at most five minutes, and then creates a new installer. It returns null when the
     * sleep is interrupted or when the update manager already has installers, so callers skip the
     * migration for this run.
     */
    private UpdateInstaller getInstaller(AzureusCore core)
            throws Exception {
        PluginInterface plugin = core.getPluginManager().getDefaultPluginInterface();
        UpdateManager um = plugin.getUpdateManager();
        // A copy-on-write list, since the wait below reads it while the listener adds to it.
        final List l_instances = new CopyOnWriteArrayList();
        // Instances created while waiting are added through this listener, which guards the list
        // with its own monitor. It is removed once the wait is over.
        UpdateManagerListener listener = new UpdateManagerListener() {
            public void checkInstanceCreated(UpdateCheckInstance inst) {
                synchronized (l_instances) {
                    l_instances.add(inst);
                }
            }
        };
        um.addListener(listener);
        l_instances.addAll(Arrays.asList(um.getCheckInstances()));
        long start = SystemTime.getMonotonousTime();
        // 5 * 60 * 1000 = 300000 ms of monotonic time; with a 5000 ms sleep that is at most about
        // 60 polls.
        while (SystemTime.getMonotonousTime() - start < 5 * 60 * 1000) {
            try {
                Thread.sleep(5000);
            } catch (Throwable e) {
                Debug.out(e);
                um.removeListener(listener);
                return (null);
            }
            // An empty list never ends the wait early, so with no check instances the loop runs
            // the full five minutes.
            if (l_instances.size() > 0) {
                boolean all_complete = true;
                for (Object l_instance : l_instances) {
                    UpdateCheckInstance inst = (UpdateCheckInstance) l_instance;
                    if (!inst.isCompleteOrCancelled()) {
                        all_complete = false;
                        break;
                    }
                }
                if (all_complete) {
                    break;
                }
            }
        }
        um.removeListener(listener);
        // Any installer already present makes this return null, so a second installer is never
        // created alongside one that is pending.
        if (um.getInstallers().length > 0) {
            return (null);
        }
        return (plugin.getUpdateManager().createInstaller());
    }

    /**
     * Always true, so both installer routes in startup go ahead without asking.
     */
    private boolean informUpdateRequired() {
        return (true);
    }

    /**
     * Types 4 and 1 map to a single command; type 2 runs "shutdown -h" on Vista or later and the
     * rundll32 hibernate call on older systems. Any other type throws "Unsupported capability",
     * which the first catch rethrows unchanged, while launch failures are wrapped as "shutdown
     * failed". Only the launch is checked, not whether the command succeeded.
     */
    public void shutdown(int type)
            throws PlatformManagerException {
        String windir = System.getenv("windir");
        boolean isVista_or_higher = Constants.isWindowsVistaOrHigher;
        try {
            // 4 - sleep, 2 - hibernate, 1 - shutdown
            if (type == 4) {
                Runtime.getRuntime().exec(new String[]{windir + "\\system32\\rundll32.exe", "powrprof.dll,SetSuspendState"});
            } else if (type == 2) {
                if (isVista_or_higher) {
                    Runtime.getRuntime().exec(new String[]{"shutdown", "-h"});
                } else {
                    Runtime.getRuntime().exec(new String[]{windir + "\\system32\\rundll32.exe", "powrprof.dll,SetSuspendState Hibernate"});
                }
            } else if (type == 1) {
                Runtime.getRuntime().exec(new String[]{"shutdown", "-s"});
            } else {
                throw (new PlatformManagerException("Unsupported capability called on platform manager"));
            }
        } catch (PlatformManagerException e) {
            throw (e);
        } catch (Throwable e) {
            throw (new PlatformManagerException("shutdown failed", e));
        }
    }

    /**
     * Returns the executable path, or null when it cannot be found.
     */
    public String getApplicationCommandLine() {
        try {
            return (getApplicationEXELocation().toString());
        } catch (Throwable e) {
            return (null);
        }
    }

    /**
     * Reports whether .torrent belongs to ZONA_ASSOC and this executable; lookup failures are
     * printed and count as not associated.
     */
    public boolean isTorrentAssociated() {
        try {
            return isAdditionalFileTypeRegistered(ZONA_ASSOC, ".torrent");
        } catch (PlatformManagerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This also repairs registration as a side effect. It refreshes the exec keys, registers
     * magnet and DHT when absent, moves a .torrent association from OLD_MAIN_ASSOC to ZONA_ASSOC,
     * and registers the ZONA_ASSOC protocol.
     */
    public boolean isApplicationRegistered()
            throws PlatformManagerException {
        // getApplicationEXELocation throws when the executable is missing, so the whole check
        // fails before any repair in that case.
        File azexe = getApplicationEXELocation();
        if (azexe.exists()) {
            checkExeKey(azexe);
        }
        try {
            registerMagnet(false);
        } catch (Throwable e) {
            Debug.printStackTrace(e);
        }
        try {
            // The DHT class is registered only when nothing at all is registered for it, so
            // another program's handler is left alone.
            if (getAdditionalFileTypeRegistrationDetails("DHT", ".dht") == RT_NONE) {
                registerDHT();
            }
        } catch (Throwable e) {
            Debug.printStackTrace(e);
        }
        // A .torrent association pointing to this executable through OLD_MAIN_ASSOC is moved to
        // ZONA_ASSOC with the same description and content type.
        if (isAdditionalFileTypeRegistered(OLD_MAIN_ASSOC, ".torrent")) {
            unregisterAdditionalFileType(OLD_MAIN_ASSOC, ".torrent");
            registerAdditionalFileType(ZONA_ASSOC, "Zona Download", ".torrent", "application/x-bittorrent");
        }
        // Automatic registration happens at most once, guarded by "platform.win32.autoregdone", so
        // an association the user later gives to another program is not taken back on later
        // starts.
        boolean assigned = isAdditionalFileTypeRegistered(ZONA_ASSOC, ".torrent");
        if (!assigned && !COConfigurationManager.getBooleanParameter("platform.win32.autoregdone")) {
            registerAdditionalFileType(ZONA_ASSOC, "Zona Download", ".torrent", "application/x-bittorrent");
            COConfigurationManager.setParameter("platform.win32.autoregdone", true);
            assigned = true;
        }
        // isProtocolRegistered only checks the HKCU side, so the URL Protocol marker is rewritten
        // to both hives whenever it is missing there.
        if (!isProtocolRegistered("Zona")) registerProtocol("Zona");
        return (assigned);
    }

    /**
     * Refreshes the "exec" value in both the per-user and machine-wide hives; each hive is handled
     * independently.
     */
    protected void checkExeKey(File exe) {
        checkExeKey(AEWin32Access.HKEY_CURRENT_USER, exe);
        checkExeKey(AEWin32Access.HKEY_LOCAL_MACHINE, exe);
    }

    /**
     * Writes the absolute executable path as "exec" under software\<app_name> when it is missing
     * or different. Read and write failures are both ignored, so an unwritable hive is silently
     * skipped.
     */
    protected void checkExeKey(int type, File exe) {
        String loc = exe.getAbsolutePath();
        String key = null;
        try {
            key = access.readStringValue(type, "software\\" + app_name, "exec");
        } catch (Throwable e) {
        }
        try {
            if (key == null || !key.equals(loc)) {
                access.writeStringValue(type, "software\\" + app_name, "exec", loc);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * True only for RT_AZ, meaning every check in getAdditionalFileTypeRegistrationDetails pointed
     * to this executable.
     */
    public boolean isAdditionalFileTypeRegistered(String doc_name, String extension)
            throws PlatformManagerException {
        return (getAdditionalFileTypeRegistrationDetails(doc_name, extension) == RT_AZ);
    }

    /**
     * Matches the exact command format registration writes; for exe C:\App\App.exe that is
     * "C:\App\App.exe" "%1" with both quote pairs. A second comparison uses the short path form of
     * the executable. A null input or an empty command gives RT_NONE, and any other mismatch gives
     * RT_OTHER.
     */
    private int checkCmd(String cmd, String exe) {
        if (cmd == null || exe == null) return RT_NONE;
        if (cmd.equals("\"" + exe + "\" \"%1\"")) return RT_AZ;
        try {
            exe = getShortPathName(exe);
            if (cmd.equals("\"" + exe + "\" \"%1\"")) return RT_AZ;
        } catch (Exception ignored) {
        }
        return cmd.length() == 0 ? RT_NONE : RT_OTHER;
    }

    /**
     * Three checks must all pass for RT_AZ: the doc class's open command matches this executable,
     * the extension's default value names doc_name, and no per-user Explorer "Application"
     * override exists for the extension. An unknown executable gives RT_NONE. A missing key throws
     * and also gives RT_NONE, and a stack trace is printed only for errors other than "RegOpenKey
     * failed".
     */
    public int getAdditionalFileTypeRegistrationDetails(String doc_name, String extension)
            throws PlatformManagerException {
        String exe;
        try {
            exe = getApplicationEXELocation().toString();
        } catch (Throwable e) {
            return RT_NONE;
        }
        try {
            int reg = checkCmd(access.readStringValue(AEWin32Access.HKEY_CLASSES_ROOT, doc_name + "\\shell\\open\\command", ""), exe);
            if (reg != RT_AZ) return reg;
            String correct_name = access.readStringValue(AEWin32Access.HKEY_CLASSES_ROOT, extension, "");
            if (!correct_name.equals(doc_name)) {
                // The extension points elsewhere: an empty class name counts as nothing
                // registered, anything else as another program.
                return correct_name.length() == 0 ? RT_NONE : RT_OTHER;
            }
            try {
                String kkey = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\" + extension;
                // A non-empty per-user override means Explorer opens the type with another
                // program; a missing FileExts key or value throws, is ignored and falls through to
                // RT_AZ.
                String ext = access.readStringValue(AEWin32Access.HKEY_CURRENT_USER, kkey, "Application");
                return ext.length() > 0 ? RT_OTHER : RT_AZ;
            } catch (Throwable ignored) {
            }
            return RT_AZ;
        } catch (Throwable e) {
            if (e.getMessage() == null || e.getMessage().indexOf("RegOpenKey failed") == -1) {
                Debug.printStackTrace(e);
            }
            return RT_NONE;
        }
    }

    /**
     * Forcing magnet registration only bypasses the nothing-registered test, not the existing
     * magnet.exe handler check in registerMagnet. The shell notification at the end follows all
     * the writes.
     */
    public void registerApplication()
            throws PlatformManagerException {
        registerMagnet(true);
        registerDHT();
        registerAdditionalFileType(ZONA_ASSOC, "Zona Download", ".torrent", "application/x-bittorrent");
        SHChangeNotify();
    }

    /**
     * Also removes the .zona class, which registerApplication itself does not write.
     */
    public void unregisterApplication()
            throws PlatformManagerException {
        unregisterMagnet();
        unregisterDHT();
        unregisterAdditionalFileType(ZONA_ASSOC, ".torrent");
        unregisterAdditionalFileType(ZONA_ASSOC, ".zona");
        SHChangeNotify();
    }

    /**
     * Leaves the magnet class alone when its open command names a magnet.exe. Otherwise it
     * registers the class, with the URL Protocol marker, when forced or when nothing is
     * registered. The HKLM handler entry is written in every case where the executable is known,
     * and all failures, including a missing executable, are swallowed.
     */
    protected void registerMagnet(boolean force) {
        try {
            String exe = getApplicationEXELocation().toString();
            boolean has_magnet = false;
            try {
                String key = access.readStringValue(AEWin32Access.HKEY_CLASSES_ROOT,
                        "magnet\\shell\\open\\command", "").toLowerCase();
                if (key.indexOf("\\magnet.exe") != -1) {
                    has_magnet = true;
                }
            } catch (Throwable e) {
            }
            if (!has_magnet && (force || getAdditionalFileTypeRegistrationDetails("Magnet", ".magnet") == RT_NONE)) {
                try {
                    registerAdditionalFileType("Magnet", "Magnet URI", ".magnet", "application/x-magnet", true);
                } catch (Throwable e) {
                    Debug.printStackTrace(e);
                }
            }
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet");
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers");
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers\\" + ZONA_ASSOC);
            // The icon value is wrapped in quotes together with its index, for example
            // "C:\App\App.exe,0" inside one pair of quotes.
            access.writeStringValue(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers\\" + ZONA_ASSOC, "DefaultIcon", "\"" + exe + "," + getIconIndex() + "\"");
            access.writeStringValue(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers\\" + ZONA_ASSOC, "Description", "Download with Zona");
            access.writeStringValue(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers\\" + ZONA_ASSOC, "ShellExecute", "\"" + exe + "\" %URL");
            // Writes a DWORD named "urn:btih" with value 0 under the handler's Type subkey.
            access.writeWordValue(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers\\" + ZONA_ASSOC + "\\Type", "urn:btih", 0);
        } catch (Throwable e) {
        }
    }

    /**
     * Removes the magnet class and then the HKLM handler keys, deepest first. The keys are created
     * beforehand so the delete calls address existing keys; every failure is swallowed.
     */
    protected void unregisterMagnet() {
        try {
            try {
                unregisterAdditionalFileType("Magnet", ".magnet");
            } catch (Throwable e) {
                Debug.printStackTrace(e);
            }
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet");
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers");
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers\\" + ZONA_ASSOC);
            access.deleteKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers\\" + ZONA_ASSOC);
            access.deleteKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers");
            access.deleteKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\magnet");
        } catch (Throwable e) {
        }
    }

    /**
     * Same sequence as registerMagnet for the ".zona" class and an HKLM Software\zona handler
     * entry, without the check for another handler program.
     */
    protected void registerZonaProtocol(boolean force) {
        try {
            String exe = getApplicationEXELocation().toString();
            if (force || getAdditionalFileTypeRegistrationDetails("Zona", ".zona") == RT_NONE) {
                try {
                    registerAdditionalFileType("Zona", "Zona URI", ".zona", "application/x-zona", true);
                } catch (Throwable e) {
                    Debug.printStackTrace(e);
                }
            }
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona");
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers");
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers\\" + ZONA_ASSOC);
            access.writeStringValue(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers\\" + ZONA_ASSOC, "DefaultIcon", "\"" + exe + "," + getIconIndex() + "\"");
            access.writeStringValue(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers\\" + ZONA_ASSOC, "Description", "Download with Zona");
            access.writeStringValue(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers\\" + ZONA_ASSOC, "ShellExecute", "\"" + exe + "\" %URL");
            access.writeWordValue(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers\\" + ZONA_ASSOC + "\\Type", "urn:btih", 0);
        } catch (Throwable e) {
        }
    }

    /**
     * Mirror of unregisterMagnet for the ".zona" class and the Software\zona handler keys.
     */
    protected void unregisterZonaProtocol() {
        try {
            try {
                unregisterAdditionalFileType("Zona", ".zona");
            } catch (Throwable e) {
                Debug.printStackTrace(e);
            }
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona");
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers");
            createKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers\\" + ZONA_ASSOC);
            access.deleteKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers\\" + ZONA_ASSOC);
            access.deleteKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona\\Handlers");
            access.deleteKey(AEWin32Access.HKEY_LOCAL_MACHINE, "Software\\zona");
        } catch (Throwable e) {
        }
    }

    /**
     * Probes a key by reading its default value and, if that read throws, creates it by writing an
     * empty default value. Returns false only when both the read and the write fail.
     */
    protected boolean createKey(int hive, String key) {
        try {
            access.readStringValue(hive, key, "");
            return true;
        } catch (Throwable e) {
            try {
                access.writeStringValue(hive, key, "", "");
                return true;
            } catch (Throwable f) {
                return false;
            }
        }
    }

    /**
     * Registers the DHT class together with its URL Protocol marker; failures are printed and not
     * thrown.
     */
    protected void registerDHT() {
        try {
            registerAdditionalFileType("DHT", "DHT URI", ".dht", "application/x-dht", true);
        } catch (Throwable e) {
            Debug.printStackTrace(e);
        }
    }

    protected void unregisterDHT() {
        try {
            unregisterAdditionalFileType("DHT", ".dht");
        } catch (Throwable e) {
            Debug.printStackTrace(e);
        }
    }

    /**
     * Registers two classes, each with its URL Protocol marker; each call has its own catch, so
     * the second is attempted even when the first fails.
     */
    protected void registerBC() {
        try {
            registerAdditionalFileType("BC", "BC URI", ".bcuri", "application/x-bc-uri", true);
        } catch (Throwable e) {
            Debug.printStackTrace(e);
        }
        try {
            registerAdditionalFileType("BCTP", "BCTP URI", ".bctpuri", "application/x-bctp-uri", true);
        } catch (Throwable e) {
            Debug.printStackTrace(e);
        }
    }

    /**
     * Registers without the URL Protocol marker.
     */
    public void registerAdditionalFileType(String doc_name, String desc, String extension, String content_type)
            throws PlatformManagerException {
        registerAdditionalFileType(doc_name, desc, extension, content_type, false);
    }

    /**
     * Clears earlier registration first (including any per-user Explorer override), then writes
     * the extension's class name and content type, the MIME database entry, the class description,
     * the default verb, an icon file in the application directory and the open command. An unknown
     * executable throws before anything is removed. Registry write errors are swallowed inside
     * writeStringToHKCRandHKCU, so this method throws only for a missing executable.
     */
    public void registerAdditionalFileType(String doc_name, String desc, String extension, String content_type, boolean protocol_also)
            throws PlatformManagerException {
        try {
            String exe = getApplicationEXELocation().toString();
            unregisterAdditionalFileType(doc_name, extension);
            writeStringToHKCRandHKCU(extension, "", doc_name);
            writeStringToHKCRandHKCU(extension, "Content Type", content_type);
            writeStringToHKCRandHKCU("MIME\\Database\\Content Type\\" + content_type, "Extension", extension);
            writeStringToHKCRandHKCU(doc_name, "", desc);
            writeStringToHKCRandHKCU(doc_name + "\\shell", "", "open");
            writeStringToHKCRandHKCU(doc_name + "\\DefaultIcon", "", new File(getApplicationPath(), "torrent.ico").getAbsolutePath());
            // This exact quoting is what checkCmd compares against, so changing the format here
            // without changing it there makes every association read as RT_OTHER.
            writeStringToHKCRandHKCU(doc_name + "\\shell\\open\\command", "", "\"" + exe + "\" \"%1\"");
            writeStringToHKCRandHKCU(doc_name, "Content Type", content_type);
            if (protocol_also) {
                registerProtocol(doc_name);
            }
        } catch (PlatformManagerException e) {
            throw e;
        } catch (Throwable e) {
            throw new PlatformManagerException("Failed to write registry details", e);
        }
    }

    /**
     * The protocol marker is an empty "URL Protocol" value on the class key, written to both
     * hives.
     */
    private void registerProtocol(String protocol) {
        writeStringToHKCRandHKCU(protocol, "URL Protocol", "");
    }

    /**
     * Only the value's presence under HKCU\Software\Classes counts, not its content; any read
     * failure means not registered.
     */
    private boolean isProtocolRegistered(String protocol) {
        try {
            access.readStringValue(
                    AEWin32Access.HKEY_CURRENT_USER,
                    "Software\\Classes\\" + protocol,
                    "URL Protocol");
            return true;
        } catch (AEWin32AccessException e) {
            return false;
        }
    }

    /**
     * Writes the value both under HKEY_CLASSES_ROOT and under HKCU\Software\Classes. Neither
     * failure propagates; HKCR failures are not even logged on Vista or later, while HKCU failures
     * always are.
     */
    private void writeStringToHKCRandHKCU(String keyname, String valname, String value) {
        try {
            access.writeStringValue(AEWin32Access.HKEY_CLASSES_ROOT, keyname, valname, value);
        } catch (Throwable e) {
            if (!Constants.isWindowsVistaOrHigher) Debug.out(e);
        }
        try {
            access.writeStringValue(AEWin32Access.HKEY_CURRENT_USER, "Software\\Classes\\" + keyname, valname, value);
        } catch (Throwable e) {
            Debug.out(e);
        }
    }

    /**
     * Each removal runs in its own try, so a missing key does not stop the rest. Class keys are
     * deleted with the recursive flag, while extension keys use the two-argument delete. The
     * per-user Explorer "Application" override is cleared first, because
     * getAdditionalFileTypeRegistrationDetails treats it as belonging to another program.
     */
    public void unregisterAdditionalFileType(String doc_name, String extension)
            throws PlatformManagerException {
        try {
            try {
                String kkey =
                        "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\" + extension;
                access.deleteValue(AEWin32Access.HKEY_CURRENT_USER, kkey, "Application");
            } catch (Throwable e) {
            }
            try {
                access.deleteKey(AEWin32Access.HKEY_CLASSES_ROOT, extension);
            } catch (Throwable e) {
            }
            try {
                access.deleteKey(AEWin32Access.HKEY_CLASSES_ROOT, doc_name, true);
            } catch (Throwable e) {
            }
            try {
                access.deleteKey(AEWin32Access.HKEY_CURRENT_USER, "Software\\Classes\\" + extension);
            } catch (Throwable e) {
            }
            try {
                access.deleteKey(AEWin32Access.HKEY_CURRENT_USER, "Software\\Classes\\" + doc_name, true);
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
            throw new PlatformManagerException("Failed to delete registry details", e);
        }
    }

    /**
     * Thin wrapper that starts a command line through the native accessor, converting every
     * failure into PlatformManagerException.
     */
    public void createProcess(String cmd_line, boolean inherit_handles)
            throws PlatformManagerException {
        try {
            access.createProcess(cmd_line, inherit_handles);
        } catch (Throwable e) {
            throw new PlatformManagerException("Failed to create process", e);
        }
    }

    /**
     * Moves the file to the recycle bin through the native accessor instead of deleting it
     * outright.
     */
    public void performRecoverableFileDelete(String file_name)
            throws PlatformManagerException {
        try {
            access.moveToRecycleBin(file_name);
        } catch (Throwable e) {
            throw new PlatformManagerException("Failed to move file", e);
        }
    }

    /**
     * Writes the HKLM DisableUserTOSSetting DWORD, inverted from the argument: enabled writes 0,
     * disabled writes 1.
     */
    public void setTCPTOSEnabled(boolean enabled)
            throws PlatformManagerException {
        try {
            access.writeWordValue(
                    AEWin32Access.HKEY_LOCAL_MACHINE,
                    "System\\CurrentControlSet\\Services\\Tcpip\\Parameters",
                    "DisableUserTOSSetting",
                    (enabled ? 0 : 1));
        } catch (Throwable e) {
            throw new PlatformManagerException("Failed to write registry details", e);
        }
    }

    /**
     * Native permission copy; fixPermissions relies on this throwing to stop its loop.
     */
    public void copyFilePermissions(String source_file_name, String dest_file_name)
            throws PlatformManagerException {
        try {
            access.copyFilePermissions(source_file_name, dest_file_name);
        } catch (Throwable e) {
            throw new PlatformManagerException("Failed to copy file permissions", e);
        }
    }

    /**
     * A file opens Explorer with "/e,/select," so its folder is shown with the file selected; a
     * directory uses "/e," and opens the directory itself. The path is quoted, giving for example
     * explorer.exe /e,/select,"C:\a b.txt".
     */
    public void showFile(String file_name)
            throws PlatformManagerException {
        try {
            File f = new File(file_name);
            access.createProcess("explorer.exe " + (f.isDirectory() ? "/e," : "/e,/select,") + "\"" + file_name + "\"", false);
        } catch (Throwable e) {
            throw new PlatformManagerException("Failed to show file " + file_name, e);
        }
    }

    /**
     * Requires the TestNativeAvailability capability, which needs library version 1.12 or later;
     * without it the call throws instead of answering false.
     */
    public boolean testNativeAvailability(String name)
            throws PlatformManagerException {
        if (hasCapability(PlatformManagerCapabilities.TestNativeAvailability)) {
            try {
                return (access.testNativeAvailability(name));
            } catch (Throwable e) {
                throw new PlatformManagerException("Failed to test availability", e);
            }
        } else {
            throw (new PlatformManagerException("Unsupported capability called on platform manager"));
        }
    }

    /**
     * Requires the TraceRouteAvailability capability (library 1.14 or later); results arrive
     * through the callback.
     */
    public void traceRoute(InetAddress from, InetAddress target, PlatformManagerPingCallback callback)
            throws PlatformManagerException {
        if (hasCapability(PlatformManagerCapabilities.TraceRouteAvailability)) {
            try {
                access.traceRoute(from, target, callback);
            } catch (Throwable e) {
                throw new PlatformManagerException("Failed to trace route", e);
            }
        } else {
            throw (new PlatformManagerException("Unsupported capability called on platform manager"));
        }
    }

    /**
     * Requires the PingAvailability capability (library 1.15 or later); results arrive through the
     * callback.
     */
    public void ping(InetAddress from, InetAddress target, PlatformManagerPingCallback callback)
            throws PlatformManagerException {
        if (hasCapability(PlatformManagerCapabilities.PingAvailability)) {
            try {
                access.ping(from, target, callback);
            } catch (Throwable e) {
                throw new PlatformManagerException("Failed to trace route", e);
            }
        } else {
            throw (new PlatformManagerException("Unsupported capability called on platform manager"));
        }
    }

    /**
     * Passes all arguments straight to the native call and returns its result code unchanged.
     */
    public int shellExecute(String file, String operation, String params, String dir, int showFlags)
            throws PlatformManagerException {
        try {
            return access.shellExecute(file, operation, params, dir, showFlags);
        } catch (Throwable e) {
            throw new PlatformManagerException("Failed to shellExecute", e);
        }
    }

    public boolean hasCapability(PlatformManagerCapabilities capability) {
        return (capabilitySet.contains(capability));
    }

    /**
     * Turns a missing capability into a PlatformManagerException naming it.
     */
    private void checkCapability(PlatformManagerCapabilities capability)
            throws PlatformManagerException {
        if (!hasCapability(capability)) {
            throw new PlatformManagerException("Capability " + capability + " not supported");
        }
    }

    public void dispose() {
    }

    @Override
    public void eventOccurred(int event_type) {
        // native event codes 1..3 are passed to the listeners unchanged
        int listener_type;
        if (event_type == 1) {
            listener_type = 1;
        } else if (event_type == 2) {
            listener_type = 2;
        } else if (event_type == 3) {
            listener_type = 3;
        } else {
            return;
        }
        if (listener_type != -1) {
            // Each listener is called inside its own try, so one failing listener does not stop
            // the later ones from being notified.
            for (int i = 0; i < listeners.size(); i++) {
                try {
                    ((PlatformManagerListener) listeners.get(i)).eventOccurred(listener_type);
                } catch (Throwable e) {
                    Debug.printStackTrace(e);
                }
            }
        }
    }

    /**
     * No duplicate check: a listener added twice is notified twice, and removeListener drops only
     * its first occurrence.
     */
    public void addListener(PlatformManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlatformManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Always throws; this platform does not implement user attention requests.
     */
    public void requestUserAttention(int type, Object data)
            throws PlatformManagerException {
        throw (new PlatformManagerException("Unsupported capability called on platform manager"));
    }

    /**
     * Writes the "Platform" diagnostics section. The exdent calls in finally keep the writer's
     * indent balanced even when reading the options fails, and that failure is printed as a line
     * instead of propagating.
     */
    public void generate(IndentWriter writer) {
        writer.println("Platform");
        try {
            writer.indent();
            try {
                String[] options = getExplicitVMOptions();
                writer.println("VM Options");
                try {
                    writer.indent();
                    for (String option : options) {
                        writer.println(option);
                    }
                } finally {
                    writer.exdent();
                }
            } catch (Throwable e) {
                writer.println("VM options not available: " + Debug.getNestedExceptionMessage(e));
            }
        } finally {
            writer.exdent();
        }
    }

    /**
     * Returns a fresh list each call, holding only the download folder customiser.
     */
    @Override
    public List<IValueCustomizator> getValueCustomizators() {
        List<IValueCustomizator> list = new LinkedList<IValueCustomizator>();
        list.add(new DownloadDirCustomizator());
        return list;
    }

    /**
     * Supplies the "Default save path" value. A non-blank configured value is kept as it is.
     * Otherwise the HKCU DownloadsDir folder is used when it can be created and written to, and
     * failing that a generated folder is used. The chosen folder is also stored as the
     * configuration default, so later lookups see it without searching again.
     */
    private class DownloadDirCustomizator implements IValueCustomizator {
        @Override
        public boolean isSupport(String key) {
            return "Default save path".equals(key);
        }

        @Override
        public CustomValue customize(String key, Object def, Object value) {
            try {
                if (value != null && value.toString().trim().length() > 0) {
                    return new CustomValue(value.toString(), false);
                }
                logger.debug("Настройка параметра Default save path, значение по умолчанию " + value);
                String downloadsDir = access.readStringValue(AEWin32Access.HKEY_CURRENT_USER, SOFTWARE_ZONA, "DownloadsDir");

                if (downloadsDir != null && !StringHelper.isEmpty(downloadsDir)) {
                    File downloadFolder = new File(downloadsDir);
                    // testOnWritable also creates the folder when it is missing, so choosing the
                    // registry folder can create it on disk.
                    if (downloadFolder != null && testOnWritable(downloadFolder)) {
                        ConfigurationDefaults.getInstance().setStringParameter("Default save path", downloadFolder.getAbsolutePath());
                        return new CustomValue(downloadFolder.getAbsolutePath(), false);
                    }
                }
            } catch (Exception e) {
                logger.error("", e);
            }
            String generatedFolder = getGenerateDownloadFolder();
            ConfigurationDefaults.getInstance().setStringParameter("Default save path", generatedFolder);
            return new CustomValue(generatedFolder, false);
        }
    }

    /**
     * Creates missing directories, then proves writability by creating and deleting a temporary
     * file; a failed mkdirs or an IOException gives false.
     */
    private static boolean testOnWritable(File destDir) {
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) return false;
        }
        try {
            File test = File.createTempFile("test", "test", destDir);
            test.delete();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Chooses, among drives reporting Removable == 0, the one with the most free space that does
     * not hold the documents folder and in which the download folder can be created and a test
     * file written. For example, with documents on C:, D: at 100 GB and E: at 200 GB free, the
     * result is on E:. With no suitable drive it falls back to the documents folder.
     */
    private String getGenerateDownloadFolder() {
        long freeSpace = 0;
        Map allDrives = access.getAllDrives();
        File maxRoot = null;

        logger.debug("Перебираем диски...");
        for (Object o : allDrives.keySet()) {
            File drive = (File) o;
            Map driveDescr = (Map) allDrives.get(drive);

            Long removable = (Long) driveDescr.get("Removable");
            logger.debug(drive.getAbsolutePath() + "Removable=" + removable);
            if (removable != null && removable == 0) {
                String docPath = SystemProperties.getDocPath().toLowerCase();
                if (drive.getFreeSpace() > freeSpace && !docPath.startsWith(drive.getAbsolutePath().toLowerCase())) {
                    logger.debug("Free space=" + drive.getFreeSpace());
                    // The folder is created on every candidate drive that reaches this point, even
                    // if a later drive with more space is chosen instead.
                    File folder = new File(drive, "Zona Downloads");
                    if (!folder.exists()) {
                        if (!folder.mkdirs()) {
                            logger.debug("Не могу создать папку " + folder.getAbsolutePath());
                            continue;
                        } else {
                            logger.debug("Папка " + folder + " создана");
                        }
                    }
                    // createNewFile returns false when a file named "test" already exists there,
                    // so such a folder is skipped as if it were unwritable.
                    File test = new File(folder, "test");
                    boolean created = false;
                    try {
                        created = test.createNewFile();
                    } catch (IOException e) {
                    }
                    if (!created) {
                        logger.debug("Не могу создать тестовый файл");
                        continue;
                    }
                    logger.debug("Тестовый файл создан");
                    test.delete();

                    maxRoot = folder;
                    freeSpace = drive.getFreeSpace();
                }
            }
        }
        if (maxRoot != null) {
            return maxRoot.getAbsolutePath();
        }
        // Used when no drive qualified or when the drive map is empty.
        return new File(SystemProperties.getDocPath(), "Zona Downloads").getAbsolutePath();
    }

    /**
     * Deletes crash logs that mention the library and are older than the plugin file's
     * modification time. A missing plugin file has lastModified 0, so nothing is deleted for it.
     */
    @Override
    public void removeCrashedFileIsUpdated(String dllName, String fileName)
            throws PlatformManagerException {
        List<File> crashFiles = getCrashFilesForDll(dllName);
        long pluginLastModified = FileUtil.getUserFile("plugins" + File.separator + fileName).lastModified();
        for (File crashFile : crashFiles) {
            if (pluginLastModified > crashFile.lastModified()) {
                if (crashFile.delete()) {
                    logger.info(String.format("Crash файл %s, связанный с проблемой загрузки %s, удален т.к. плагин %s был обновлен", crashFile.getAbsolutePath(), dllName, fileName));
                } else {
                    logger.error(String.format("Не могу удалить crash файл %s", crashFile.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * Looks in the user "errors" folder, creating it and returning an empty list when it is
     * missing. Only files named like hs_err_pid1234.log are checked, and those naming the library
     * in a native frame line are returned. Any exception also gives an empty list.
     */
    @Override
    public List<File> getCrashFilesForDll(final String dllName) throws PlatformManagerException {
        try {
            File errors = FileUtil.getUserFile("errors");
            if (!errors.exists()) {
                if (!errors.mkdirs()) logger.error("Не могу создать папку " + errors.getAbsolutePath());
                return Collections.emptyList();
            }
            File[] logs = errors.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().matches("hs_err_pid(.)*\\.log");
                }
            });
            List<File> result = new LinkedList<File>();
            for (File log : logs) {
                if (testForDllName(dllName, log)) result.add(log);
            }
            return result;
        } catch (Exception e) {
            logger.debug("Ошибка при получении crash файлов для '" + dllName + "' библиотеки");
            return Collections.emptyList();
        }
    }

    /**
     * Returns true as soon as a line matches the crash-frame pattern for the library. Dots in the
     * name are escaped first, so "zreg.dll" becomes "zreg\.dll" and the line "# C
     * [zreg.dll+0x1a2b]" (two spaces after C) matches. Read errors give false, and closing the
     * reader also closes the file stream.
     */
    private boolean testForDllName(String dllName, File log) {
        FileInputStream stream = null;
        BufferedReader reader = null;
        try {
            stream = new FileInputStream(log);
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                String regexpDll = dllName.replaceAll("\\.", "\\\\.");
                if (line.matches("# C  \\[" + regexpDll + "\\+0x(.)*\\]")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Delegates to the native call; registerApplication and unregisterApplication call it after
     * their registry changes.
     */
    @Override
    public void SHChangeNotify() {
        access.SHChangeNotify();
    }

    /**
     * Resolves once and caches: first the HKCU GUID value, then the configuration "GUID"
     * parameter, and finally a new random UUID written to HKCU. A newly made value is saved to
     * configuration, so a later registry read failure still finds it there.
     */
    @Override
    public String getGUID() {
        if (guid == null) {
            boolean gettedFromRegs = false;
            try {
                guid = access.readStringValue(AEWin32Access.HKEY_CURRENT_USER,
                        SOFTWARE_ZONA, "GUID");
                gettedFromRegs = !StringHelper.isEmpty(guid);
            } catch (AEWin32AccessException e) {
                logger.error("", e);
            }
            if (!gettedFromRegs) {
                guid = COConfigurationManager.getStringParameter("GUID");
                boolean gettedFromCfg = !StringHelper.isEmpty(guid);
                if (!gettedFromCfg) {
                    guid = UUID.randomUUID().toString();
                    try {
                        access.writeStringValue(AEWin32Access.HKEY_CURRENT_USER,
                                SOFTWARE_ZONA, "GUID", guid);
                    } catch (AEWin32AccessException e) {
                        // When the registry write fails, the identifier is instead built from the
                        // configuration ID, the MAC address and the motherboard serial with spaces
                        // turned into dashes.
                        guid = COConfigurationManager.getStringParameter("ID", "")
                                + "-" + SystemInfo.getMACAddress()
                                + "-" + SystemInfo.getMotherboardSN().replace(' ', '-');
                        logger.error("", e);
                    }
                    COConfigurationManager.setParameter("GUID", guid);
                }
            }
        }
        return guid;
    }

    /**
     * Reads the HKCU campaignId value and falls back to the configuration parameter when that is
     * missing or empty. Once the field holds any non-null value, even an empty string, later calls
     * return it without reading again.
     */
    @Override
    public String getCampaignId() {
        if (campaignId == null) {
            try {
                campaignId = access.readStringValue(AEWin32Access.HKEY_CURRENT_USER,
                        SOFTWARE_ZONA, "campaignId");
            } catch (AEWin32AccessException e) {
            }
            if (StringHelper.isEmpty(campaignId)) {
                campaignId = COConfigurationManager.getStringParameter("campaignId");
            }
        }
        return campaignId;
    }

    /**
     * When no campaign id exists, asks the server for a new one. The caller's map is filled with
     * the GUID as "host" and, when VkontakteLoginProvider reports an authorised user, that user's
     * first and last name and user id. The map is then sent as encrypted JSON to the newPartner
     * endpoint on port 9758. The returned number is converted with Utils.longToStrid and saved to
     * the registry and the configuration. Failures are only logged, so the result may still be
     * empty.
     */
    @Override
    public String getCampaignId(Map<String, Object> params) {
        if (StringHelper.isEmpty(getCampaignId())) {
            try {
                params.put("host", getGUID());
                if (VkontakteLoginProvider.isAuthorized()) {
                    params.put("description", VkontakteLoginProvider.PARAMS.getValue().get("first_name") + " " +
                            VkontakteLoginProvider.PARAMS.getValue().get("last_name"));
                    params.put("vkid", VkontakteLoginProvider.PARAMS.getValue().get("user_id"));
                }

                // The response must be a JSON object whose "data" entry holds the new numeric id;
                // otherwise its "error" entry becomes the IOException message.
                Map result = (Map) JSON.parse(FileDownload.downloadUrl(Variable.ZONA_URL.getValue() + ":9758/zona/newPartner?param="
                        + CipherHelper.encrypt(JSON.toString(params)), Charset.forName("UTF-8")));
                Number id = (Number) result.get("data");
                if (id != null) {
                    try {
                        campaignId = Utils.longToStrid(id.longValue());
                        access.writeStringValue(AEWin32Access.HKEY_CURRENT_USER,
                                SOFTWARE_ZONA, "campaignId", campaignId);
                    } catch (AEWin32AccessException e) {
                        logger.error("", e);
                    }
                    COConfigurationManager.setParameter("campaignId", campaignId);
                } else throw new IOException(String.valueOf(result.get("error")));
            } catch (IOException e) {
                logger.error("", e);
            }
        }
        return campaignId;
    }

    /**
     * Sends an update only for an id that existed before this call: a missing id is created
     * through getCampaignId(params) and the update is skipped. The description joins the non-empty
     * names and is trimmed, so a first name "Ann" with no last name gives "Ann".
     */
    @Override
    public void updateCampaignId(Map<String, Object> params) {
        boolean newCampaign = false;
        if (StringHelper.isEmpty(getCampaignId())) {
            getCampaignId(params);
            newCampaign = true;
        }
        if (!StringHelper.isEmpty(campaignId) && !newCampaign) {
            params.put("host", getGUID());
            if (VkontakteLoginProvider.isAuthorized()) {
                String description = "";
                String firstName = (String)VkontakteLoginProvider.PARAMS.getValue().get("first_name");
                if (!StringHelper.isEmpty(firstName)) {
                    description += firstName;
                }
                String lastName = (String)VkontakteLoginProvider.PARAMS.getValue().get("last_name");
                if (!StringHelper.isEmpty(lastName)) {
                    description += " " + lastName;
                }
                params.put("description", description.trim());
                params.put("vkid", (String)VkontakteLoginProvider.PARAMS.getValue().get("user_id"));
            }

            // The server receives the numeric form of the id, converted back from the string form
            // kept locally.
            params.put("id", Utils.stridToLong(campaignId));
            String vkid = (String)params.get("vkid");
            String request = Variable.ZONA_URL + ":9758/zona/updatePartner?param=" + CipherHelper.encrypt(JSON.toString(params));
            try {
                Map result = (Map) JSON.parse(FileDownload.downloadUrl(request, Charset.forName("UTF-8")));
                Number id = (Number) result.get("data");
                if (id == null) throw new IOException(String.valueOf(result.get("error")));

                // A "mailto:" vkid also reports the outcome to BrowserFunctionInvoker: true after
                // a reply carrying data, false after an IOException.
                if (vkid != null && vkid.startsWith("mailto:")) {
                    BrowserFunctionInvoker.winnerEmailSet(true);
                }

            } catch (IOException e) {
                e.printStackTrace();
                if (vkid != null && vkid.startsWith("mailto:")) {
                    BrowserFunctionInvoker.winnerEmailSet(false);
                }
            }
        }
    }

    /**
     * Reads BuildLabEx and falls back to BuildLab when that is missing or empty. A value
     * containing "amd64" gives "amd64" and any other non-empty value "x86". A failed fallback read
     * caches "unknown". When both values are empty, osArch stays null and the next call reads
     * again.
     */
    @Override
    public String getOsArch() {
        if (osArch == null) {
            try {
                String buildLab = null;
                try {
                    buildLab = access.readStringValue(
                            AEWin32Access.HKEY_LOCAL_MACHINE,
                            "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
                            "BuildLabEx");
                } catch (Exception e) {
                }
                if (StringHelper.isEmpty(buildLab)) {
                    buildLab = access.readStringValue(
                            AEWin32Access.HKEY_LOCAL_MACHINE,
                            "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
                            "BuildLab");
                }
                if (!StringHelper.isEmpty(buildLab)) {
                    osArch = buildLab.contains("amd64") ? "amd64" : "x86";
                }
                logger.info("Detect OS Arch = " + osArch + " (buildLab: " + buildLab + ")");
            } catch (AEWin32AccessException e) {
                logger.error("Can't get OS's architecture", e);
                osArch = "unknown";
            }
        }

        return osArch;
    }

    /**
     * Without the FileAttributes capability this does nothing and reports no error.
     */
    @Override
    public void setFileHidden(String filePath, boolean hidden) throws PlatformManagerException {
        if (hasCapability(PlatformManagerCapabilities.FileAttributes)) {
            try {
                access.setFileHidden(filePath, hidden);
            } catch (Exception e) {
                throw new PlatformManagerException("setFileHidden(" + filePath + ") is failed", e);
            }
        }
    }

    /**
     * Without the FileAttributes capability every file reports as not hidden.
     */
    @Override
    public boolean isFileHidden(String filePath) throws PlatformManagerException {
        if (hasCapability(PlatformManagerCapabilities.FileAttributes)) {
            try {
                return access.isFileHidden(filePath);
            } catch (AEWin32AccessException e) {
                throw new PlatformManagerException("isFileHidden(" + filePath + ") is failed", e);
            }
        }
        return false;
    }

    /**
     * Gated on FileAttributes rather than FileInformation; both are added together at library
     * 1.26, and without them the result is null.
     */
    @Override
    public Map<String, ?> getFileInfo(String filePath) throws PlatformManagerException {
        if (hasCapability(PlatformManagerCapabilities.FileAttributes)) {
            try {
                return access.getFileInfo(filePath);
            } catch (AEWin32AccessException e) {
                throw new PlatformManagerException("getFileInfo(" + filePath + ") is failed", e);
            }
        }
        return null;
    }

    /**
     * Parses the decimal string that setInstallDate writes. The empty value written for a null
     * timestamp fails parsing and returns null after logging.
     */
    @Override
    public Long getInstallDate() {
        try {
            return Long.valueOf(access.readStringValue(AEWin32Access.HKEY_CURRENT_USER, SOFTWARE_ZONA, "installDate"));
        } catch (AEWin32AccessException e) {
            logger.error("Ошибка при получении installDate", e);
        } catch (NumberFormatException e) {
            logger.error("Ошибка при парсинге installDate", e);
        }
        return null;
    }

    /**
     * A null timestamp is stored as an empty string rather than deleting the value.
     */
    @Override
    public void setInstallDate(Long timestamp) {
        try {
            access.writeStringValue(AEWin32Access.HKEY_CURRENT_USER, SOFTWARE_ZONA,
                    "installDate", timestamp != null ? String.valueOf(timestamp) : "");
        } catch (AEWin32AccessException e) {
            logger.error("Ошибка при получении installDate", e);
        }
    }

    /**
     * Returns the stored language value, or null when it cannot be read.
     */
    @Override
    public String getInstallLangId() {
        try {
            return access.readStringValue(AEWin32Access.HKEY_CURRENT_USER, SOFTWARE_ZONA, "installLang");
        } catch (AEWin32AccessException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Calls the native check without testing IsWin7OrLater in the capability set; failures are
     * logged and wrapped.
     */
    @Override
    public boolean isWin7OrLater()
            throws PlatformManagerException {
        try {
            return access.isWin7OrLater();
        } catch (AEWin32AccessException e) {
            logger.error("", e);
            throw new PlatformManagerException("", e);
        }
    }

    /**
     * Goes to the static native interface directly rather than through the accessor, passing every
     * argument unchanged.
     */
    @Override
    public void Shell_NotifyIcon(int type, int hWnd, int uFlags, int uCallbackMessage,
                                 int hIcon, String szTip, int dwState, int dwStateMask,
                                 String szInfo, String szInfoTitle, int uTimeout, int uID, int uVersion)
            throws PlatformManagerException {
        try {
            AEWin32AccessInterface.shellNotifyIcon(type, hWnd, uFlags, uCallbackMessage,
                    hIcon, szTip, dwState, dwStateMask, szInfo, szInfoTitle,
                    uTimeout, uID, uVersion);
        } catch (AEWin32AccessException e) {
            logger.error("", e);
            throw new PlatformManagerException("", e);
        }
    }

    /**
     * Writes the path as the default value of HKCR\CLSID\<clsid>\InprocServer32; failures are
     * printed and not thrown.
     */
    @Override
    public void regsvr32(String clsid, String path) throws PlatformManagerException {
        String classKey = "CLSID\\" + clsid + "\\InprocServer32";
        try {
            access.writeStringValue(AEWin32Access.HKEY_CLASSES_ROOT, classKey, "", path);
        } catch (AEWin32AccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type library ids whose registered win32 paths isZbroadcastRegistered checks.
     */
    private static final List<UUID> ZBROADCAST_UUIDS = createUUIDs(
            "DA6C5193-1FAD-42F7-8BC9-F71A264B3D63",
            "04C4934A-7B4E-449A-8F03-085CF9D10AB5");

    /**
     * True when the "zbroadcast" plugin is not loaded. When it is loaded, every listed type
     * library's win32 path must start with the plugin directory, compared case-insensitively; an
     * empty path returns false, and any read failure is printed and also returns false.
     */
    @Override
    public boolean isZbroadcastRegistered() {
        try {
            PluginInterface zBroadcast = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("zbroadcast", true);
            if (zBroadcast != null) {
                String file = zBroadcast.getPluginDirectoryName().toLowerCase();
                for (UUID uuid : ZBROADCAST_UUIDS) {
                    String path = access.readStringValue(AEWin32Access.HKEY_CLASSES_ROOT, "TypeLib\\{" + uuid + "}\\1.0\\0\\win32", "");
                    if (StringHelper.isEmpty(path) || !path.toLowerCase().startsWith(file)) {
                        return false;
                    }
                }
            }
            return true;

        } catch (Exception e) {
            System.err.println(e);
            return false;
        }
    }

    /**
     * UUID.fromString throws on a malformed string, which here would fail the class's static
     * initialisation.
     */
    private static List<UUID> createUUIDs(String... uuids) {
        List<UUID> result = new ArrayList<UUID>(uuids.length);
        for (String uuid : uuids) {
            result.add(UUID.fromString(uuid));
        }
        return result;
    }

    /**
     * Delegates to the native call with no capability check; the meaning of type and of the result
     * is defined by the native side.
     */
    @Override
    public int getProcessId(int type) {
        return access.getProcessId(type);
    }

    @Override
    public void enableScreenSaver() {
        access.enableScreenSaver();
    }

    @Override
    public void disableScreenSaver() {
        access.disableScreenSaver();
    }

    /**
     * Returns the native short form of the path, falling back to the input when the native result
     * is empty, starts with the error prefix, or the call throws. checkCmd relies on this to
     * compare short-form commands.
     */
    @Override
    public String getShortPathName(String path) {
        try {
            String _ret = access.getShortPathName(path);
            if (StringHelper.isEmpty(_ret)) {
                System.err.println("getShortPathName returned empty string");
                return path;
            }
            if (!_ret.startsWith(GET_SHORT_LONG_PATH_ERROR_PREFIX)) {
                return _ret;
            }
            System.err.println(_ret);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return path;
    }

    /**
     * Same fallbacks as getShortPathName, plus an early return of the input when the library lacks
     * GetLongPathName (added at version 1.33).
     */
    @Override
    public String getLongPathName(String path) {
        try {
            if (!hasCapability(PlatformManagerCapabilities.GetLongPathName)) {
                return path;
            }
            String _ret = access.getLongPathName(path);
            if (StringHelper.isEmpty(_ret)) {
                System.err.println("getLongPathName returned empty string");
                return path;
            }
            if (!_ret.startsWith(GET_SHORT_LONG_PATH_ERROR_PREFIX)) {
                return _ret;
            }
            System.err.println(_ret);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return path;
    }

    /**
     * Passes through to the native call without checking the StartBroadcast capability.
     */
    @Override
    public void startBroadcast(int code, String uuid) {
        access.startBroadcast(code, uuid);
    }

    /**
     * Returns the stored userAgent value, or null when it cannot be read.
     */
    @Override
    public String getUserAgent() {
        try {
            return access.readStringValue(AEWin32Access.HKEY_CURRENT_USER, SOFTWARE_ZONA, "userAgent");
        } catch (AEWin32AccessException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns 0 when the native call fails, after printing the error; the CreateMutex capability
     * is not checked here.
     */
    @Override
    public long createMutex(String name) {
        try {
            return access.createMutex(name);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads a public static int field by name from SWT's win32 OS class through reflection,
     * caching the class after the first successful load. A missing class or field, or a non-int
     * field, prints a message and returns 0.
     */
    @Override
    public int getOSField(final String fieldName) {
        try {
            if (os == null)
                os = Class.forName("org.eclipse.swt.internal.win32.OS");
            return os.getField(fieldName).getInt(null);
        } catch (Exception ignored) {
            System.out.println("Can't get field " + fieldName);
            ignored.printStackTrace();
            return 0;
        }
    }

    /**
     * Generic registry read for callers outside this class; any read failure gives null.
     */
    @Override
    public String getRegString(int h_key, String key, String value_name) {
        try {
            return access.readStringValue(h_key, key, value_name);
        } catch (AEWin32AccessException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Needs the EnumRegValues capability (library 1.34 or later); without it, or on any failure,
     * returns an empty array.
     */
    @Override
    public String[] getRegSubKeys(int h_key, String key) {
        if (hasCapability(PlatformManagerCapabilities.EnumRegValues)) {
            try {
                return access.getRegSubKeys(h_key, key);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return new String[0];
    }

    /**
     * Same gating and empty-array fallback as getRegSubKeys.
     */
    @Override
    public String[] getRegKeyValues(int h_key, String key) {
        if (hasCapability(PlatformManagerCapabilities.EnumRegValues)) {
            try {
                return access.getRegKeyValues(h_key, key);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return new String[0];
    }

    /**
     * Also gated on EnumRegValues, so without it the call silently deletes nothing; failures are
     * printed only.
     */
    @Override
    public void deleteRegKey(int h_key, String key, boolean recursive) {
        if (hasCapability(PlatformManagerCapabilities.EnumRegValues)) {
            try {
                access.deleteKey(h_key, key, recursive);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Reads the default value of the browser's native messaging host key under HKCU; a read
     * failure is logged and rethrown wrapped in a plain Exception.
     */
    @Override
    public String getChromePluginReg() throws Exception {
        try {
            return access.readStringValue(AEWin32Access.HKEY_CURRENT_USER, "Software\\Google\\Chrome\\NativeMessagingHosts\\ru.quasatec", "");
        } catch (AEWin32AccessException e) {
            logger.error("Не могу зарегестрировать chrome плагин", e);
            throw new Exception(e);
        }
    }

    /**
     * Writes the given content as that key's default value; failures are logged and not thrown.
     */
    @Override
    public void regChromePlugin(String content) {
        try {
            access.writeStringValue(AEWin32Access.HKEY_CURRENT_USER, "Software\\Google\\Chrome\\NativeMessagingHosts\\ru.quasatec", "",
                    content);
        } catch (AEWin32AccessException e) {
            logger.error("Не могу зарегестрировать chrome плагин", e);
        }
    }

}
