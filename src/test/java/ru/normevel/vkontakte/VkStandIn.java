package ru.normevel.vkontakte;

import java.io.IOException;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.quasatec.variables.VariableProvider;

/** The stand-in server as the JVM's proxy, with VK's API and sign-in set to its plain-http hosts. */
public class VkStandIn {
	public static void start() throws IOException {
		ProgramRun.standIn();
		System.setProperty("variable.VK_API", "http://api.vk.com/method/");
		System.setProperty("variable.VK_OAUTH", "http://oauth.vk.com/");
		VariableProvider.initTemp();
	}
}
