/*
 * Static facade that forwards log events, alerts and plain messages to SLF4J loggers. Each call
 * picks a logger name, either the shared prefix plus an id or class name, or a class's full name,
 * and maps the numeric entry type to an SLF4J level. Listener registration, redirects and stderr
 * control do nothing here, and the two getters return null.
 */
package org.lanlelin.azureus2.core3.logging;

import java.io.PrintStream;

import org.lanlelin.azureus2.core3.logging.impl.FileLogging;
import org.slf4j.LoggerFactory;

import ru.quasatec.i18n.MessageText;

public class Logger {
    private static final LogIDs LOGID = LogIDs.LOGGER;
    /**
     * The alert methods pass this id through log(String, ...), so their logger name becomes the
     * prefix, then the LOGGER id's text, then ".alert".
     */
    private static final String ALERT_LOG_ID = LOGID.toString() + ".alert";
    private static final String LOG_ID_PREFIX = "ru.quasatec.logger.";
    private static final String LOG_LOGGER = "ru.quasatec.logger.Logger";

    public static boolean isEnabled() {
        return true;
    }

    public static void log(final LogEvent event) {
        if (event != null)
            Logger.log(event.logID.toString(), event.entryType, event.text);
    }

    public static void log(final LogAlert alert) {
        if (alert != null)
            Logger.log(Logger.ALERT_LOG_ID, alert.entryType, alert.text);
    }

    /**
     * alert.text is used as a message key, not literal text: MessageText resolves it and fills in
     * params before the alert is logged.
     */
    public static void logTextResource(final LogAlert alert, final String[] params) {
        if (alert == null) {
            return;
        }
        final String text = MessageText.getString(alert.text, params);
        Logger.log(Logger.ALERT_LOG_ID, alert.entryType, text);
    }

    public static void doRedirects() {
    }

    public static void addListener(final ILogEventListener listener) {
    }

    public static void addListener(final ILogAlertListener listener) {
    }

    public static void removeListener(final ILogEventListener listener) {
    }

    public static void removeListener(final ILogAlertListener listener) {
    }

    public static PrintStream getOldStdErr() {
        return null;
    }

    public static FileLogging getFileLoggingInstance() {
        return null;
    }

    public static void allowLoggingToStdErr(final boolean enabled) {
    }

    /**
     * The message is empty because SLF4J logs the throwable's own message and stack trace.
     */
    public static void logError(final Class<?> clazz, final Throwable throwable) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(Logger.buildLoggerIdByClass(clazz));
        logger.error("", throwable);
    }

    public static void logError(final Class<?> clazz, final String text) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(Logger.buildLoggerIdByClass(clazz));
        logger.error(text);
    }

    public static void logDebug(final Class<?> clazz, final String text) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(Logger.buildLoggerIdByClass(clazz));
        logger.debug(text);
    }

    public static void logInfo(final Class<?> clazz, final String text) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(Logger.buildLoggerIdByClass(clazz));
        logger.info(text);
    }

    /**
     * Unlike the logError/logDebug/logInfo methods, this uses the class's full name with no shared
     * prefix, so the same class can log under two different logger names.
     */
    public static void log(final Class<?> clazz, final int entryType, final String text) {
        Logger.logInternal(clazz.getName(), entryType, text);
    }

    public static void log(final String logId, final int entryType, final String text) {
        Logger.logInternal(Logger.LOG_ID_PREFIX + logId, entryType, text);
    }

    private static String buildLoggerIdByClass(final Class<?> clazz) {
        if (clazz == null) {
            // A null class is reported under LOG_LOGGER, which is returned as is because it
            // already carries the prefix.
            final org.slf4j.Logger logger = LoggerFactory.getLogger(Logger.LOG_LOGGER);
            logger.error("Log ID is null");
            return Logger.LOG_LOGGER;
        }
        String className = clazz.getSimpleName();

        try {
            // anonymous classes have an empty simple name
            if (className.length() == 0) {
                final String fullGeneratorClassName = clazz.getName();
                // Takes the text after the last dot of the binary name, so "a.b.Outer$1" becomes
                // "Outer$1".
                className = fullGeneratorClassName.substring(fullGeneratorClassName.lastIndexOf('.') + 1);
            }
        } catch (final RuntimeException e) {
            final org.slf4j.Logger logger = LoggerFactory.getLogger(Logger.LOG_LOGGER);
            // If this fails, className keeps the empty simple name and the result is the bare
            // prefix.
            logger.error("", e);
        }
        // All class-based ids share this prefix, e.g. "ru.quasatec.logger.Outer$1".
        return Logger.LOG_ID_PREFIX + className;
    }

    private static void logInternal(final String logId, final int entryType, final String text) {
        final org.slf4j.Logger logger = LoggerFactory.getLogger(logId);

        // Only 0, 1 and 3 have their own levels; 2, negative and any other value fall to debug, so
        // entryType 2 logs at debug.
        switch (entryType) {
            case 0:
                logger.info(text);
                break;
            case 1:
                logger.warn(text);
                break;

            case 3:
                logger.error(text);
                break;
            default:
                logger.debug(text);
        }
    }
}
