/*
 * A checked exception, so callers must handle it; PlatformManagerFactory wraps one in the
 * IllegalStateException it throws.
 */
package ru.quasatec.plugins.platform;

/**
 * A platform manager call that failed.
 */
public class PlatformManagerException extends Exception {

    public PlatformManagerException(String message) {
        super(message);
    }

    public PlatformManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
