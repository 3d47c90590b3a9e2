package org.lanlelin.azureus2.core3.config.impl;

/**
 * A customizator's answer: the value to use and whether it is also stored as the setting.
 */
public class CustomValue {
    private final String value;
    private final boolean store;

    public CustomValue(String value, boolean store) {
        this.value = value;
        this.store = store;
    }

    public String getValue() {
        return value;
    }

    public boolean isStore() {
        return store;
    }
}
