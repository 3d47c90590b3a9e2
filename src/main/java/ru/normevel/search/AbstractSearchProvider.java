package ru.normevel.search;

/**
 * A search provider that can be switched off; it is on until setEnabled(false).
 */
public abstract class AbstractSearchProvider implements ISearchProvider {
    private volatile boolean enabled = true;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
