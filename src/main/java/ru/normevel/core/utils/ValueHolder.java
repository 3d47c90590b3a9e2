/*
 * Holds one mutable value, so a result can be handed back through a shared holder; it starts as
 * null unless one is given.
 */
package ru.normevel.core.utils;

public class ValueHolder<T> implements IValueHolder<T> {
	private T m_value;

	public ValueHolder() {
	}

	public ValueHolder(T value) {
		m_value = value;
	}

	@Override
	public T getValue() {
		return m_value;
	}

	@Override
	public void setValue(T value) {
		m_value = value;
	}

	public boolean isNull() {
		return m_value == null;
	}

	public boolean isNotNull() {
		return m_value != null;
	}

	@Override
	public String toString() {
		return String.valueOf(m_value);
	}
}
