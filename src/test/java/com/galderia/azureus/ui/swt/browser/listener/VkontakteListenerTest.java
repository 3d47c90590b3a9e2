package com.galderia.azureus.ui.swt.browser.listener;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.vkontakte.VkStandIn;

class VkontakteListenerTest {

	/** Job 2: the page's friend list form, sent in the running program, gets the signed-in user's friends. */
	@Test
	void theFriendListFormOfThePageGetsTheFriends() throws Exception {
		VkStandIn.start();
		ProgramRun.send("vk.getFriendsList", "pageKey", "7");
		ProgramRun.waitFor("setMusicFriends", () -> ProgramRun.call("setMusicFriends") != null);
		assertEquals("[\"[{\\\"id\\\":\\\"1002\\\",\\\"name\\\":\\\"Анна Смирнова\\\"},{\\\"id\\\":\\\"1003\\\",\\\"name\\\":\\\"Пётр Иванов\\\"}]\",\"{\\\"pageKey\\\":7}\"]",
				ProgramRun.call("setMusicFriends"));
	}
}
