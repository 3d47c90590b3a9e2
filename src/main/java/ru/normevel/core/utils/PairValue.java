/*
 * Holds two values in final fields; equality and hash follow both values, so a pair can serve as a
 * map key or set member.
 */
package ru.normevel.core.utils;

public class PairValue<A, B> {
	private final A m_first;
	private final B m_second;

	public PairValue(A first, B second) {
		m_first = first;
		m_second = second;
	}

	public A getFirstValue() {
		return m_first;
	}

	public B getSecondValue() {
		return m_second;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof PairValue)) {
			return false;
		}
		PairValue<?, ?> other = (PairValue<?, ?>) o;
		// Null-safe: two pairs of (null, 5) are equal.
		return java.util.Objects.equals(m_first, other.m_first) && java.util.Objects.equals(m_second, other.m_second);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(m_first, m_second);
	}

	@Override
	public String toString() {
		return "[" + m_first + ", " + m_second + "]";
	}
}
