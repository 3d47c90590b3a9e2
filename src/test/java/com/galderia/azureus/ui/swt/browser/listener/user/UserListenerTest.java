package com.galderia.azureus.ui.swt.browser.listener.user;

import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.security.CipherHelper;

class UserListenerTest {

	/** Waits for the password stored, encrypted, in the settings. */
	private static void storedPassword(String password) throws Exception {
		// Polls until the decrypted setting equals the password; quietly turns a failing read or
		// decrypt into null, which counts as not yet.
		ProgramRun.waitFor("the stored password " + password, () -> password.equals(quietly(UserListenerTest::storedPassword)));
	}

	private static String storedPassword() throws Exception {
		String stored = COConfigurationManager.getStringParameter("ZONA_USER_PASSWORD", null);
		// Null when no password is stored, as after logout.
		return stored == null ? null : CipherHelper.decrypt(stored);
	}

	/**
	 * Job 1: the user forms of the page in the running program against the stand-in sync server, and
	 * the stored user when the page is ready.
	 */
	@Test
	void theUserFormsOfThePage() throws Exception {
		page();
		// Marks the page's script as ready, which sends the avatar list and the user info; with no
		// user stored the info is empty.
		ZonaBrowser.getInstance().onJavaScriptInitialized();
		assertTrue(waitForCall("setUserAvaList", "2.png").contains("\\\"url\\\":\\\"" + SYNC + "/ava/default/\\\""));
		waitForCall("setUserInfo", "{}");

		send("register", "username", "ann", "password", "pw1");
		waitForCall("setUserInfo", "\\\"confirmed\\\":false");
		storedPassword("pw1");
		assertEquals("ann", COConfigurationManager.getStringParameter("ZONA_USER_NAME", null));
		// The raw setting differs from the plain password, so it holds the encrypted form.
		assertNotEquals("pw1", COConfigurationManager.getStringParameter("ZONA_USER_PASSWORD", null));
		send("register", "username", "ann", "password", "other");
		waitForCall("setUserResponse", "usernameTaken");
		// The server confirms ann at once, and the page then gets setUserHurray with confirmed
		// true.
		user("/confirm?username=ann");
		waitForCall("setUserHurray", "\\\"confirmed\\\":true");

		send("changePassword", "oldPassword", "wrong", "newPassword", "pw3");
		waitForCall("setUserResponse", "badPassword");
		send("changePassword", "oldPassword", "pw1", "newPassword", "pw2");
		waitForCall("setUserResponse", "SUCCESS");
		storedPassword("pw2");
		send("updateInfo", "nickname", "Ann", "ava", "2.png");
		assertTrue(waitForCall("setUserInfo", "Ann").contains(SYNC + "/ava/default/2.png"));
		send("remind", "username", "ann");
		waitForCall("setUserResponse", "SUCCESS");
		send("resend", "username", "nobody");
		waitForCall("showError", "userNotFound");

		send("logout");
		// After logout the user info holds only the username, and the stored password is cleared.
		assertEquals("[\"{\\\"username\\\":\\\"ann\\\"}\"]", waitForCall("setUserInfo", "ann"));
		assertNull(storedPassword());
		send("login", "username", "ann", "password", "pw1");
		waitForCall("setUserResponse", "badPassword");
		send("login", "username", "ann", "password", "pw2");
		waitForCall("setUserInfo", "Ann");
		storedPassword("pw2");

		// the page ready again: the stored user logs in; a stored password the server refuses is cleared
		forget();
		ZonaBrowser.getInstance().onJavaScriptInitialized();
		waitForCall("setUserInfo", "Ann");
		// pw1 is no longer ann's password after the change to pw2, so the login on the next ready
		// page is refused.
		COConfigurationManager.setParameter("ZONA_USER_PASSWORD", CipherHelper.encrypt("pw1"));
		forget();
		ZonaBrowser.getInstance().onJavaScriptInitialized();
		assertEquals("[\"{\\\"username\\\":\\\"ann\\\"}\"]", waitForCall("setUserInfo", "ann"));
		assertNull(storedPassword());
	}
}
