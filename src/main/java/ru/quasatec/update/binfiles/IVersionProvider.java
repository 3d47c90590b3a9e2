/*
 * Supplies the installed version of one component as a string.
 */
package ru.quasatec.update.binfiles;

public interface IVersionProvider {

    public static final String DEFAULT_VERSION = "0.0.0.0";

    String getVersion();

}
