package ru.normevel.http;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class HttpHelperTest {

	@Test
	void postGoesThroughJvmProxy() throws Exception {
		StandInServer server = new StandInServer(0).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			PostMethod method = new PostMethod("http://search.wmtransfer.com/");
			method.addParameter("q", "R123456789012");
			assertTrue(HttpHelper.executeMethod(method).getResponse().contains("wmid=312345678901"));
			assertThrows(HttpException.class, () -> HttpHelper.executeMethod(new PostMethod("http://maven.alfresco.com/none")));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
		}
	}
}
