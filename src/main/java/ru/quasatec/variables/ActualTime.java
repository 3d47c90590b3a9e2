package ru.quasatec.variables;

import ru.normevel.core.utils.IValueProvider;

/**
 * The current time, in ms since the epoch.
 */
public class ActualTime implements IValueProvider<Long> {
    private static final ActualTime INSTANCE = new ActualTime();

    public static ActualTime getInstance() {
        return INSTANCE;
    }

    @Override
    public Long getValue() {
        return System.currentTimeMillis();
    }
}
