/*
 * Reads an executable's version from the platform's file information and formats it as four
 * dot-separated numbers.
 */
package ru.quasatec.update.binfiles;

import java.io.File;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.SystemProperties;

import ru.normevel.core.utils.Utils;
import ru.quasatec.platform.PlatformManagerFactory;

public class ExeFileVersionProvider implements IVersionProvider {

    private String fileName;

    public ExeFileVersionProvider(String fileName) {
        this.fileName = fileName;
    }

    public String getVersion() {
        String root = SystemProperties.getApplicationPath();
        final File file = new File(root, fileName);
        if (!file.exists()) {
            return DEFAULT_VERSION;
        }
        String version = null;
        try {
            Map fileInfo = PlatformManagerFactory.getPlatformManager().getFileInfo(file.getAbsolutePath());
            if (fileInfo == null) {
                return null;
            }
            version = String.format(
                    "%s.%s.%s.%s",
                    Utils.getInt(fileInfo, "VersionMajor"),
                    Utils.getInt(fileInfo, "VersionMinor"),
                    Utils.getInt(fileInfo, "Release"),
                    Utils.getInt(fileInfo, "Build"));
        } catch (Exception e) {
            e.printStackTrace();
            version = DEFAULT_VERSION;
        }
        return version;
    }
}
