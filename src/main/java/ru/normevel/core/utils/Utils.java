package ru.normevel.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class Utils {
	public static final Integer INT_ZERO = Integer.valueOf(0);
	public static final Long LONG_ZERO = Long.valueOf(0);
	public static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

	/** Radix of the string form of ids (strid): digits and latin letters. */
	private static final int STRID_RADIX = 36;

	public static String getString(Map<?, ?> map, Object key) {
		return getString(map, key, null);
	}

	public static String getString(Map<?, ?> map, Object key, String def) {
		Object value = map == null ? null : map.get(key);
		return value == null ? def : value.toString();
	}

	public static boolean getBool(Map<?, ?> map, Object key) {
		Object value = map == null ? null : map.get(key);
		if(value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	public static Integer getInt(Map<?, ?> map, Object key) {
		return getInt(map, key, null);
	}

	public static Integer getInt(Map<?, ?> map, Object key, Integer def) {
		Object value = map == null ? null : map.get(key);
		if(value instanceof Number) {
			return Integer.valueOf(((Number) value).intValue());
		}
		return value == null ? def : toInt(value.toString(), def);
	}

	public static Long getLong(Map<?, ?> map, Object key) {
		return getLong(map, key, null);
	}

	public static Long getLong(Map<?, ?> map, Object key, Long def) {
		Object value = map == null ? null : map.get(key);
		if(value instanceof Number) {
			return Long.valueOf(((Number) value).longValue());
		}
		return value == null ? def : toLong(value.toString(), def, false);
	}

	public static Integer toInt(String s) {
		return toInt(s, null);
	}

	public static Integer toInt(String s, Integer def) {
		if(s == null) {
			return def;
		}
		try {
			return Integer.valueOf(s.trim());
		} catch(NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @param throwException true: a string that is not a number throws NumberFormatException; false: gives def
	 */
	public static Long toLong(String s, Long def, boolean throwException) {
		if(s == null) {
			return def;
		}
		try {
			return Long.valueOf(s.trim());
		} catch(NumberFormatException e) {
			if(throwException) {
				throw e;
			}
			return def;
		}
	}

	/** "true"/"false" in any case; anything else gives def. */
	public static Boolean toBoolean(String s, Boolean def) {
		if(s != null) {
			s = s.trim();
			if("true".equalsIgnoreCase(s)) {
				return Boolean.TRUE;
			}
			if("false".equalsIgnoreCase(s)) {
				return Boolean.FALSE;
			}
		}
		return def;
	}

	/** The id in its string form (base 36, e.g. 1295 gives "zz"). */
	public static String longToStrid(long id) {
		return Long.toString(id, STRID_RADIX);
	}

	/** The inverse of longToStrid; throws NumberFormatException on a string that is not a strid. */
	public static long stridToLong(String strid) {
		return Long.parseLong(strid.trim().toLowerCase(), STRID_RADIX);
	}

	public static String collectionToString(Collection<?> collection, String separator) {
		return StringHelper.concat(collection, separator);
	}

	/** Splits on the separator (a regular expression); empty parts and parts that are not numbers are skipped. */
	public static List<Long> stringToLongList(String s, String separator) {
		List<Long> result = new ArrayList<Long>();
		if(StringHelper.isEmpty(s)) {
			return result;
		}
		for(String part : s.trim().split(separator)) {
			Long value = toLong(part, null, false);
			if(value != null) {
				result.add(value);
			}
		}
		return result;
	}

	/** Converts every element; null results are left out. */
	public static <S, T> List<T> transformCollection(Object[] array, ObjectConverter<S, T> converter) {
		List<T> result = new ArrayList<T>(array == null ? 0 : array.length);
		if(array != null) {
			transformCollection((Collection<S>) Arrays.asList(array), converter, result);
		}
		return result;
	}

	/** Converts every element into output_; null results are left out. */
	public static <S, T> Collection<? super T> transformCollection(Collection<? extends S> collection, ObjectConverter<S, T> converter, Collection<? super T> output_) {
		for(S element : collection) {
			T converted = converter.convert(element);
			if(converted != null) {
				output_.add(converted);
			}
		}
		return output_;
	}

	/** Half-up rounding to the given number of digits after the point. */
	public static double round(double value, int digits) {
		if(Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
	}

	/** Reads the stream to its end as UTF-8 and closes it. */
	public static String streamToString(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), UTF_8_CHARSET);
		} finally {
			in.close();
		}
	}

	public static boolean isEquals(Object one, Object other) {
		return one == null ? other == null : one.equals(other);
	}

	@SafeVarargs
	public static <T> ArrayList<T> makeArrayList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	/**
	 * Calls runnable.run() on a new thread until it returns true, at most attempts times. After failed attempt i
	 * (from 0) the thread sleeps delay + i * step ms. A RuntimeException is logged and counts as a failed attempt.
	 */
	public static void runWithAttemptInThread(final AttemptRunnableAdapter runnable, final int attempts, final long delay, final long step) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i = 0; i < attempts; i++) {
					try {
						if(runnable.run()) {
							return;
						}
					} catch(RuntimeException e) {
						LoggerFactory.getLogger(Utils.class).error("attempt " + (i + 1) + " of " + attempts + " failed", e);
					}
					if(i + 1 < attempts) {
						try {
							Thread.sleep(delay + i * step);
						} catch(InterruptedException e) {
							return;
						}
					}
				}
			}
		}, "attempt-" + runnable.getClass().getName()).start();
	}

	/** One attempt of runWithAttemptInThread: true when done, false to try again. */
	public static abstract class AttemptRunnableAdapter {
		public abstract boolean run();
	}
}
