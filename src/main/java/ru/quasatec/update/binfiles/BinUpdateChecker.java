/*
 * Finds which of three application binaries are older than the versions named in the version-check
 * data, and queues a download-and-install update for each one that is older. A static list of
 * component definitions pairs a download URL, a target file name, a key into the version-check map
 * and a provider of the installed version. checkForUpdate walks that list, compares versions,
 * registers each update with the UpdateChecker and attaches a downloader listener. When a download
 * completes, the listener compares the data's checksum with the local file's, and only a differing
 * file is passed to installUpdate, which stages the data and moves it into the install directory.
 */
package ru.quasatec.update.binfiles;

import com.galderia.azureus.core.versioncheck.VersionCheckClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.Constants;
import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.core3.util.SystemProperties;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.update.UpdatableComponent;
import org.lanlelin.azureus2.plugins.update.Update;
import org.lanlelin.azureus2.plugins.update.UpdateChecker;
import org.lanlelin.azureus2.plugins.update.UpdateInstaller;
import org.lanlelin.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.lanlelin.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderAdapter;
import org.lanlelin.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderException;

import ru.normevel.core.utils.IValueProvider;
import ru.normevel.security.ChecksumHelper;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

@SuppressWarnings({"unchecked"})
public class BinUpdateChecker implements UpdatableComponent {

    private static final IValueProvider<String> ZREG_HTTP_PREFIX =
            ComplexVariable.create(Variable.DL_ZONA, "/dll/");

    private static final IValueProvider<String> EXE_HTTP_PREFIX =
            ComplexVariable.create(Variable.DL_ZONA, "/");
    
    public static final String ZREG_LATEST_VERSION_PROPERTY = "zreg_version";
    public static final String UNINSTALLER_LATEST_VERSION_PROPERTY = "uninstall_version";
    public static final String RUNNER_LATEST_VERSION_PROPERTY = "runner_version";

    // Filled once by the static block below and handed out as the same mutable list by
    // getUpdateDefs, so a caller that changes it changes what every later checkForUpdate visits;
    // entries are checked in insertion order.
    private static final List<IComponentUpdateDef> UPDATE_DEFS = new LinkedList<IComponentUpdateDef>();

    static {

        // add zreg component



        final String ZREG = "zreg.dll";
        // Each definition builds its download URL from a prefix plus the file name, and the same
        // file name becomes the install target and the update id.
        UPDATE_DEFS.add(new ProgramFilesComponentUpdateDefImpl(
                ZREG_HTTP_PREFIX + ZREG,
                ZREG,
                ZREG_LATEST_VERSION_PROPERTY,
                ZregVersionProvider.INSTANCE));


        // add zona

        final String ZONA = "Zona.exe";

        UPDATE_DEFS.add(new ProgramFilesComponentUpdateDefImpl(
                EXE_HTTP_PREFIX + ZONA,
                ZONA,
                RUNNER_LATEST_VERSION_PROPERTY,
                new ExeFileVersionProvider(ZONA)));

        // add uninstaller

        final String UNINSTALL = "uninstall.exe";

        UPDATE_DEFS.add(new ProgramFilesComponentUpdateDefImpl(
                EXE_HTTP_PREFIX + UNINSTALL,
                UNINSTALL,
                UNINSTALLER_LATEST_VERSION_PROPERTY,
                new ExeFileVersionProvider(UNINSTALL)));
    }

    public static List<IComponentUpdateDef> getUpdateDefs() {
        return UPDATE_DEFS;
    }

    private PluginInterface plugin_interface;

    // Returned by getMaximumCheckTime as the check time limit.
    public static final int   UPDATE_INTERVAL_IN_SECONDS       = 30;

    public BinUpdateChecker(PluginInterface _plugin_interface) {
        plugin_interface = _plugin_interface;
    }

    // Cleared in the finally block of checkForUpdate, so it turns false after the first check
    // whether that check succeeded or threw.
    protected boolean first_check = true;

    public String getName() {
        return "Zona Program Files";
    }

    public int getMaximumCheckTime() {
        return UPDATE_INTERVAL_IN_SECONDS;
    }

    public void checkForUpdate(final UpdateChecker checker) {
        try {
            // The first call sends the tag "us" and every later call sends "up"; an empty map ends
            // the check with no updates, but the finally block still signals completion.
            Map map = VersionCheckClient.getSingleton().getVersionCheckInfo(first_check ? "us" : "up");

            if (map.isEmpty()) {
                return;
            }

            for (final IComponentUpdateDef def : UPDATE_DEFS) {

                // A null installed version or a missing key in the map skips only this component,
                // and the loop goes on to the next.
                final String current = def.getCurrentVersion();

                if (current == null) {
                    continue;
                }
                final String latest = def.getLatestVersion(map);
                if (latest == null) {
                    continue;
                }

                if (shouldUpdate(current, latest)) {

                    final ResourceDownloader rd = plugin_interface.getUtilities()
                            .getResourceDownloaderFactory().create(new URL(def.getSourceFileUrl()));

                    
                    // The update is flagged as needing a restart, and its name is built from the
                    // target file name and the installed version.
                    final Update update = checker.addUpdate(def.getTargetFileName() + " " + current + " Version",
                                                            new String[0],
                                                            latest,
                                                            rd,
                                                            Update.RESTART_REQUIRED_YES);

                    update.setUpdateId(def.getTargetFileName());

                    final String targetFileName = def.getTargetFileName();
                    // Captured so the listener installs under the same name that was used for the
                    // update id.
                    rd.addListener(new ResourceDownloaderAdapter() {
                        public boolean completed(ResourceDownloader downloader, InputStream data) {
                            // skip install when the downloaded file matches the local one
                            if(!isEqualChecksum(def.getChecksum(),data)){
                                // Returns true only after handing the data to installUpdate; when
                                // the checksums match it returns false without installing or
                                // completing the update.
                                installUpdate(checker, update, downloader, targetFileName, latest, data);
                                return true;
                            } else {
                                return false;
                            }
                        }

                        public void failed(ResourceDownloader downloader, ResourceDownloaderException e) {
                            Debug.out(downloader.getName() + " failed", e);
                            // A failed download marks just this update as failed; the other
                            // updates stay queued.
                            update.complete(false);
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // Any throwable, including a malformed URL, stops the rest of the list; updates
            // already added stay registered, and the checker is marked failed.
            Debug.printStackTrace(e);
            checker.reportProgress("Failed to check for zreg update: " + Debug.getNestedExceptionMessage(e));
            checker.failed();
        } finally {
            // Runs after failed() on the error path too, so the checker is always told the check
            // has ended.
            checker.completed();
            first_check = false;
        }
    }

    // Returns true only when a local checksum exists and equals the checksum of the downloaded
    // data. A missing local file (null current) or an IOException while hashing (null checksum)
    // gives false, so the data is installed.
    private boolean isEqualChecksum(String current, InputStream data){
        String checksum = null;
        try {
            // Marks the stream so that the reset in the finally block can rewind it; installUpdate
            // then reads the data from the start.
            data.mark(0);
            checksum = ChecksumHelper.getChecksum(data, null, false);
        } catch (IOException e) {
            e.printStackTrace();     
        } finally {
            try {
                data.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(current==null){
            return false;
        }
        return current.equals(checksum);
    }

    protected void installUpdate(UpdateChecker checker,
                                 Update update,
                                 ResourceDownloader downloader,
                                 String fileName,
                                 String version,
                                 InputStream is) {
        try {
            is = update.verifyData(is, true);

            final String tempFile = version + "_" + fileName;

            final UpdateInstaller installer = checker.createInstaller();

            installer.addResource(tempFile, is);

            // On OS X the file goes into the application bundle's Contents/Resources/Java folder;
            // on other systems it goes straight into the install directory.
            if (Constants.isOSX) {
                installer.addMoveAction(tempFile,
                                        installer.getInstallDir() +
                                                "/" +
                                                SystemProperties.getApplicationName()
                                                + ".app/Contents/Resources/Java/" + fileName);
            } else {
                installer.addMoveAction(tempFile, installer.getInstallDir() + File.separator + fileName);
            }

            update.complete(true);
        } catch (Throwable e) {
            // Any error during verification or staging fails only this update and reports the
            // message through the downloader.
            update.complete(false);
            downloader.reportActivity("Update install failed:" + e.getMessage());
        }
    }

    protected static boolean shouldUpdate(String currentVersion, String newVersion) {
        // True only when the installed version compares lower than the published one; equal or
        // newer installed versions give false.
        return (Constants.compareVersions(currentVersion, newVersion) < 0);
    }
}
