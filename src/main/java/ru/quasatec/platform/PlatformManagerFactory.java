package ru.quasatec.platform;

import ru.quasatec.platform.win32.PlatformManagerImpl;
import ru.quasatec.plugins.platform.PlatformManagerException;

/**
 * Gives the one platform manager, created on first use.
 */
public class PlatformManagerFactory {

    private static PlatformManagerException failure;

    /**
     * @throws IllegalStateException when the platform manager could not be created
     */
    public static synchronized PlatformManager getPlatformManager() {
        try {
            PlatformManager platformManager = PlatformManagerImpl.getSingleton();
            if (platformManager != null) {
                return platformManager;
            }
        } catch (PlatformManagerException e) {
            failure = e;
        }
        throw new IllegalStateException("The platform manager failed to initialise", failure);
    }
}
