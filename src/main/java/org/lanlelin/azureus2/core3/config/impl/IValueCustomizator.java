package org.lanlelin.azureus2.core3.config.impl;

/**
 * Computes a setting's value when it is read: ConfigurationDefaults asks each customizator that
 * supports the key, with the key's default and its set value (null when unset).
 */
public interface IValueCustomizator {

    boolean isSupport(String key);

    CustomValue customize(String key, Object def, Object value);
}
