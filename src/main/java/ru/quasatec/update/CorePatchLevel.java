/*
 * Holds the core patch level as a constant, returned by a getter.
 */
package ru.quasatec.update;

public class CorePatchLevel {
    public static final int PATCH_LEVEL = 4;

    public static int getCurrentPatchLevel() {
        return PATCH_LEVEL;
    }
}
