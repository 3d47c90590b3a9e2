package ru.quasatec.variables;

import java.util.EnumMap;
import java.util.Map;

/**
 * Gives each Variable its value: the system property "variable.&lt;NAME&gt;" when set (for
 * example -Dvariable.ZONA_URL=http://127.0.0.1:8089), else its default. The values are taken once,
 * on first use or when initTemp() is called.
 */
public class VariableProvider {
    public static final String PROPERTY_PREFIX = "variable.";

    private static final Map<Variable, String> VALUES = new EnumMap<>(Variable.class);

    /**
     * Takes the values now, for a run without the application (a tool's main).
     */
    public static synchronized void initTemp() {
        for (Variable variable : Variable.values()) {
            VALUES.put(variable, System.getProperty(PROPERTY_PREFIX + variable.name(), variable.getDefaultValue()));
        }
    }

    static synchronized String getValue(Variable variable) {
        if (VALUES.isEmpty()) {
            initTemp();
        }
        return VALUES.get(variable);
    }
}
