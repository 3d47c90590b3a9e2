/*
 * Lists what PlatformManager.hasCapability can be asked; several match a method of that interface,
 * such as GetVersion, IsWin7OrLater, CreateMutex and StartBroadcast.
 */
package ru.quasatec.platform;

/**
 * What the platform manager can do on this machine; see PlatformManager.hasCapability.
 */
public enum PlatformManagerCapabilities {
    /**
     * The constants are kept in alphabetical order; inserting or moving one changes the ordinal()
     * of those after it.
     */
    AccessExplicitVMOptions,
    ComputerIDAvailability,
    CopyFilePermissions,
    CreateCommandLineProcess,
    CreateMutex,
    EnumRegValues,
    FileAttributes,
    FileInformation,
    GetComputerName,
    GetLongPathName,
    GetUserDataDirectory,
    GetVersion,
    IsWin7OrLater,
    PingAvailability,
    ProcidDllMerged,
    RecoverableFileDelete,
    RegisterFileAssociations,
    RunAtLogin,
    SetTCPTOSEnabled,
    ShowFileInBrowser,
    StartBroadcast,
    SysTrayIcon,
    TestNativeAvailability,
    TraceRouteAvailability
}
