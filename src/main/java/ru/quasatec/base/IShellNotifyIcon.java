package ru.quasatec.base;

import ru.quasatec.plugins.platform.PlatformManagerException;

/**
 * Adds (type 0), modifies (1) or deletes (2) the tray icon uID of window hWnd, as Windows'
 * Shell_NotifyIcon does with the NOTIFYICONDATA fields given one by one.
 */
public interface IShellNotifyIcon {

    void Shell_NotifyIcon(int type, int hWnd, int uFlags, int uCallbackMessage,
                          int hIcon, String szTip, int dwState, int dwStateMask,
                          String szInfo, String szInfoTitle, int uTimeout, int uID, int uVersion)
            throws PlatformManagerException;
}
