package ru.quasatec.platform;

/**
 * The caller's handle on a ping or trace route, handed to the native layer with the request.
 */
public interface PlatformManagerPingCallback {
}
