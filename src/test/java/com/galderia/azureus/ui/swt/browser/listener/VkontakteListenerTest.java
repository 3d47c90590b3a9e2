package com.galderia.azureus.ui.swt.browser.listener;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;

class VkontakteListenerTest {

	/** Job 2: the page's friend list form, sent in the running program, gets the signed-in user's friends. */
	@Disabled("VkontakteListener calls PageListener.getPageKey(), and PageListener compiles only with issue 13: then take"
			+ " VkontakteListener off the pom excludes and register it in ZonaBrowser's constructor")
	@Test
	void theFriendListFormOfThePageGetsTheFriends() throws Exception {
		ProgramRun.start(() -> {
			System.setProperty("variable.VK_API", "http://api.vk.com/method/");
			System.setProperty("variable.VK_OAUTH", "http://oauth.vk.com/");
		});
		Browser browser = ZonaBrowser.getInstance().getBrowser();
		ProgramRun.waitFor("the page", () -> ProgramRun.ui(() -> {
			try {
				return Boolean.TRUE.equals(browser.evaluate("return document.getElementById('vk.getFriendsList') != null"));
			} catch (SWTException loading) {
				return false;
			}
		}));
		ProgramRun.ui(() -> browser.execute("var f = document.getElementById('vk.getFriendsList'); f.elements.pageKey.value = '7';"
				+ " f.querySelector('button').click();"));
		ProgramRun.waitFor("setMusicFriends", () -> ProgramRun.ui(() -> browser.evaluate("return calls.setMusicFriends != null")).equals(true));
		assertEquals("[\"[{\\\"id\\\":\\\"1002\\\",\\\"name\\\":\\\"Анна Смирнова\\\"},{\\\"id\\\":\\\"1003\\\",\\\"name\\\":\\\"Пётр Иванов\\\"}]\",\"{\\\"pageKey\\\":7}\"]",
				ProgramRun.ui(() -> browser.evaluate("return JSON.stringify(calls.setMusicFriends)")));
	}
}
