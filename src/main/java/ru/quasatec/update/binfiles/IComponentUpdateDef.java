/*
 * Describes one updatable file: its download source, name, installed and published versions, and
 * local checksum.
 */
package ru.quasatec.update.binfiles;

import java.util.Map;

public interface IComponentUpdateDef {

    String getSourceFileUrl();

    String getTargetFileName();

    String getCurrentVersion();

    String getLatestVersion(Map map);
    
    String getChecksum();

}
