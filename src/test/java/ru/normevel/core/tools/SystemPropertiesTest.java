/*
 * Checks that SystemProperties.main prints "name - value" lines for system properties, or for
 * environment variables when given ENV, and how getBoolEnv treats set and unset variables.
 */
package ru.normevel.core.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ru.normevel.core.SystemOutCapture;

class SystemPropertiesTest {

	@Test
	void mainPrintsPropertiesOrEnvironment() throws Exception {
		String props = SystemOutCapture.capture(() -> SystemProperties.main(new String[0]));
		assertTrue(props.contains("java.version - " + System.getProperty("java.version") + "\n"), props);
		// The argument is padded with spaces, so main has to trim it before comparing it with ENV.
		String env = SystemOutCapture.capture(() -> SystemProperties.main(new String[] {" ENV "}));
		assertTrue(env.contains("PATH - " + System.getenv("PATH") + "\n"));
		assertFalse(env.contains("java.version - "));
	}

	@Test
	void boolEnvFallsBackOnlyWhenUnset() {
		assertTrue(SystemProperties.getBoolEnv("NO_SUCH_VARIABLE_FOR_TEST", true));
		// A set variable whose text is not a true value gives false; the default applies only when
		// the variable is missing.
		assertFalse(SystemProperties.getBoolEnv("PATH", true));
	}
}
