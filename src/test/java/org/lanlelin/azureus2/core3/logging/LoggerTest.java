/*
 * Captures what Logger passes to log4j by adding an appender to the root logger before each test
 * and removing it afterwards. Each event is recorded as "logger level message". The default locale
 * is forced to English during each test, because one alert is checked against English resource
 * text, and the old locale is restored afterwards.
 */
package org.lanlelin.azureus2.core3.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LoggerTest {
	/**
	 * JUnit creates a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> events = new ArrayList<>();
	private final AppenderSkeleton capture = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			events.add(event.getLoggerName() + " " + event.getLevel() + " " + event.getRenderedMessage());
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			// append builds its own string from the rendered message, so no layout is needed.
			return false;
		}
	};
	private Locale locale;

	@BeforeEach
	void attach() {
		locale = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		org.apache.log4j.Logger.getRootLogger().addAppender(capture);
	}

	@AfterEach
	void detach() {
		org.apache.log4j.Logger.getRootLogger().removeAppender(capture);
		Locale.setDefault(locale);
	}

	@Test
	void routesEventsAndAlertsByIdAndType() {
		Logger.log(new LogEvent(LogIDs.GUI, LogEvent.LT_ERROR, "no tray"));
		// The plain type number 2 is logged at DEBUG under the GUI logger.
		Logger.log(new LogEvent(LogIDs.GUI, 2, "two"));
		Logger.log(new LogAlert(false, 1, "careful"));
		// An alert that carries a throwable is logged at ERROR under the alert logger.
		Logger.log(new LogAlert(false, "failed", new RuntimeException()));
		// The resource key is replaced by its English text, with "player" filled into its
		// argument.
		Logger.logTextResource(new LogAlert(false, 0, "Plugin.downloading"), new String[] {"player"});
		assertEquals(List.of("ru.quasatec.logger.GUI ERROR no tray",
				"ru.quasatec.logger.GUI DEBUG two",
				"ru.quasatec.logger.logger.alert WARN careful",
				"ru.quasatec.logger.logger.alert ERROR failed",
				"ru.quasatec.logger.logger.alert INFO Downloading module player"), events);
	}

	@Test
	void classIdsUseTheSimpleNameAndSurviveNull() {
		Logger.logInfo(LoggerTest.class, "info");
		// An anonymous class has an empty simple name. The expected logger name is therefore the
		// full name minus the package and dot, for example "LoggerTest$1".
		Class<?> anonymous = new Object() {}.getClass();
		Logger.logDebug(anonymous, "anonymous");
		// A null class logs an extra "Log ID is null" error under the Logger name, and then logs
		// the message itself.
		Logger.logError((Class<?>) null, "lost");
		assertEquals(List.of("ru.quasatec.logger.LoggerTest INFO info",
				"ru.quasatec.logger." + anonymous.getName().substring(anonymous.getPackageName().length() + 1) + " DEBUG anonymous",
				"ru.quasatec.logger.Logger ERROR Log ID is null",
				"ru.quasatec.logger.Logger ERROR lost"), events);
	}
}
