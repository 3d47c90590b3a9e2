package ru.normevel.http;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Runs commons-httpclient methods on one shared client, through the JVM's http.proxyHost and
 * http.proxyPort when they are set (the client itself ignores them).
 */
public class HttpHelper {
	private static final HttpClient CLIENT = new HttpClient(new MultiThreadedHttpConnectionManager());

	/**
	 * Executes the method and reads its whole body. A status outside 2xx throws HttpException.
	 */
	public static PostResult executeMethod(HttpMethodBase pMethod) throws IOException {
		try {
			int status = CLIENT.executeMethod(getHostConfiguration(), pMethod);
			byte[] body = pMethod.getResponseBody();
			if(status < 200 || status >= 300) {
				throw new HttpException("HTTP " + status + " for " + pMethod.getURI());
			}
			return new PostResult(body == null ? new byte[0] : body, pMethod.getResponseCharSet());
		} finally {
			pMethod.releaseConnection();
		}
	}

	/** Read on every call, so a proxy set after start-up applies. */
	private static HostConfiguration getHostConfiguration() {
		HostConfiguration config = new HostConfiguration();
		String proxyHost = System.getProperty("http.proxyHost");
		if(proxyHost != null && proxyHost.length() > 0) {
			config.setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
		}
		return config;
	}
}
