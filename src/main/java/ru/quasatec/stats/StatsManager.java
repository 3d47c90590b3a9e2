package ru.quasatec.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The counters of the program's events by name in this run, and the loading times of playbacks (torrent
 * ones by item id); each is logged as it comes.
 */
public class StatsManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(StatsManager.class);

	private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<String, AtomicLong>();

	public static void statIncrement(String name) {
		LOGGER.info("stat " + name + " = " + COUNTERS.computeIfAbsent(name, n -> new AtomicLong()).incrementAndGet());
	}

	public static void addTorrentLoadingTimeInMillis(String id, long millis) {
		LOGGER.info("torrent " + id + " loaded in " + millis + " ms");
	}

	public static void addOnlineLoadingTimeInMillis(long millis) {
		LOGGER.info("online stream loaded in " + millis + " ms");
	}
}
