package ru.quasatec.variables;

import ru.normevel.core.utils.IValueProvider;

/**
 * A value joined from strings and other values (such as a Variable and a path), joined anew each
 * time it is read, so it follows the values of its parts.
 */
public class ComplexVariable implements IValueProvider<String> {
    private final Object[] parts;

    private ComplexVariable(Object[] parts) {
        this.parts = parts;
    }

    /**
     * @param parts Strings and IValueProvider&lt;String&gt;s, in order
     */
    public static ComplexVariable create(Object... parts) {
        return new ComplexVariable(parts);
    }

    @Override
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (Object part : parts) {
            value.append(part instanceof IValueProvider ? ((IValueProvider<?>) part).getValue() : part);
        }
        return value.toString();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
