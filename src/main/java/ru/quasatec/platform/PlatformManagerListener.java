package ru.quasatec.platform;

/**
 * Told of the native layer's events 1, 2 and 3.
 */
public interface PlatformManagerListener {

    void eventOccurred(int type);
}
