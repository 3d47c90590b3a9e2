/*
 * Component definition whose published version is a byte-array entry in the version-check map, and
 * whose checksum is computed from the file of the same name beside the running application. The
 * checker reads its URL, name and versions when queuing the update, and reads the checksum only
 * when a download completes.
 */
package ru.quasatec.update.binfiles;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import ru.normevel.security.ChecksumHelper;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.plugins.platform.PlatformManagerException;

public class ProgramFilesComponentUpdateDefImpl implements IComponentUpdateDef {

    private String sourceFileUrl;
    private String fileName;
    private IVersionProvider currentVersionProvider;
    private String latestVersionProperty;

    public ProgramFilesComponentUpdateDefImpl(String sourceFileUrl, String fileName, String latestVersionProperty, IVersionProvider currentVersionProvider){
        this.sourceFileUrl=sourceFileUrl;
        this.fileName=fileName;
        this.latestVersionProperty=latestVersionProperty;
        this.currentVersionProvider=currentVersionProvider;
    }

    public String getSourceFileUrl() {
        return sourceFileUrl;
    }

    public String getTargetFileName() {
        return fileName;
    }

    public String getCurrentVersion() {
        return currentVersionProvider.getVersion();
    }

    public String getLatestVersion(Map map) {
        // Version-check values arrive as byte arrays and are decoded with the platform default
        // charset; an absent key returns null, which makes the checker skip this component.
        byte[] latest = (byte[]) map.get(latestVersionProperty);
        if(latest!=null){
            return new String(latest);
        }      
        return null;
    }

    /**
     * Takes the directory of the application command line and hashes the regular file there that
     * has this definition's name. It returns null when there is no command line, no such file, or
     * a platform or IO error, and a null checksum lets the downloaded file install.
     */
    public String getChecksum() {
        String checksum = null;
        try {
            String applicationCommandLine = PlatformManagerFactory.getPlatformManager().getApplicationCommandLine();
            if(applicationCommandLine!=null){
                File file = new File(applicationCommandLine);
                file = file.getParentFile();
                file = new File(file,fileName);
                if(file.exists() && file.isFile()){
                     checksum = ChecksumHelper.getChecksum(file);
                }
            }
        } catch (PlatformManagerException e) {
            e.printStackTrace();
        } catch (IOException e) {
    		e.printStackTrace();
        }
        return checksum;
    }
}
