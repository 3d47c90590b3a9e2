/*
 * Runs CompressingRollingFileAppender end to end under a temporary user folder. It writes to
 * logs/debug.log, rolls once the period has passed, zips the rolled file into logs/save and purges
 * old zips. The user-path property is changed only while the appender is constructed, and the log
 * still lands in the temporary folder, so the constructor is where the path is taken. The roll is
 * forced by moving the private rollDate field back three hours instead of waiting a real period.
 */
package org.lanlelin.azureus2.core3.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipFile;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;

class CompressingRollingFileAppenderTest {

	@Test
	void writesRollsZipsAndPurges(@TempDir Path user) throws Exception {
		String userPath = System.getProperty(SystemProperties.SYS_PROP_USER_PATH);
		System.setProperty(SystemProperties.SYS_PROP_USER_PATH, user.toString());
		CompressingRollingFileAppender appender;
		try {
			appender = new CompressingRollingFileAppender();
		} finally {
			System.setProperty(SystemProperties.SYS_PROP_USER_PATH, userPath);
		}
		appender.setFile("debug.log");
		appender.setPeriod("HOURLY");
		appender.setLayout(new PatternLayout("%m%n"));
		appender.activateOptions();
		File save = user.resolve("logs/save").toFile();
		assertTrue(save.mkdirs());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
		// Both zips are named with the same date pattern the appender uses. One is 8 days old and
		// one is 6 days old, so the purge must delete the first and keep the second.
		File old = new File(save, "debug.log_" + format.format(new Date(System.currentTimeMillis() - 8 * 86400000L)) + ".zip");
		File recent = new File(save, "debug.log_" + format.format(new Date(System.currentTimeMillis() - 6 * 86400000L)) + ".zip");
		assertTrue(old.createNewFile() && recent.createNewFile());

		appender.doAppend(event("first"));
		Path log = user.resolve("logs/debug.log");
		// The layout "%m%n" writes the bare message followed by a newline.
		assertEquals("first\n", Files.readString(log));

		Field rollDate = CompressingRollingFileAppender.class.getDeclaredField("rollDate");
		rollDate.setAccessible(true);
		GregorianCalendar passed = new GregorianCalendar();
		passed.add(GregorianCalendar.HOUR, -3); // idle for periods: one roll, not one for each event after
		rollDate.set(appender, passed);
		appender.doAppend(event("second"));
		appender.doAppend(event("third"));
		appender.close();
		// After the roll, the live log holds only the two events written after it.
		assertEquals("second\nthird\n", Files.readString(log));

		// Zipping and purging finish some time after close returns, so the test polls until the
		// 8-day zip is gone and no plain .log file is left in save.
		ProgramRun.waitFor("the old zip purged and the log zipped", () -> !old.exists() && save.list((d, n) -> n.endsWith(".log")).length == 0);
		assertTrue(recent.exists());
		// Apart from the 6-day zip that was kept, exactly one zip must remain: the one made by the
		// roll.
		File[] rolled = save.listFiles((d, n) -> n.endsWith(".zip") && !n.equals(recent.getName()));
		assertEquals(1, rolled.length);
		// The entry inside the zip has the zip's name with ".zip" replaced by ".log".
		String entry = rolled[0].getName().replace(".zip", ".log");
		assertTrue(entry.startsWith("debug.log_"));
		try (ZipFile archive = new ZipFile(rolled[0])) {
			assertEquals("first\n", new String(archive.getInputStream(archive.getEntry(entry)).readAllBytes()));
		}
	}

	private static LoggingEvent event(String text) {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("test");
		// The logger's class name is passed as the caller's class name that LoggingEvent expects.
		return new LoggingEvent(logger.getClass().getName(), logger, Level.INFO, text, null);
	}
}
