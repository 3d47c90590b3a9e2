/*
 * Singleton provider that reports the platform manager's own version; it returns null when the
 * platform manager throws, which makes the checker skip this component.
 */
package ru.quasatec.update.binfiles;

import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.plugins.platform.PlatformManagerException;

public class ZregVersionProvider implements IVersionProvider {

    public static final ZregVersionProvider INSTANCE = new ZregVersionProvider();

    private ZregVersionProvider(){}

    public String getVersion() {
        String version = null;
        try {
            version = PlatformManagerFactory.getPlatformManager().getVersion();
        } catch (PlatformManagerException e) {
            e.printStackTrace();
        }
        return version;
    }
}
