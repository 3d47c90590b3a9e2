package ru.normevel.vkontakte;

import java.io.IOException;

import ru.quasatec.variables.VariableProvider;
import standin.StandInServer;

/** The stand-in server as the JVM's proxy, with VK's API and sign-in set to its plain-http hosts. */
public class VkStandIn {
	public static StandInServer start() throws IOException {
		StandInServer server = new StandInServer(0).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("variable.VK_API", "http://api.vk.com/method/");
		System.setProperty("variable.VK_OAUTH", "http://oauth.vk.com/");
		VariableProvider.initTemp();
		return server;
	}
}
