package ru.normevel.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Runs commons-httpclient methods on one shared client, through the proxy that the JVM's own
 * connections take for the request's host (http.proxyHost, http.proxyPort, http.nonProxyHosts), which
 * the client itself ignores.
 */
public class HttpHelper {
	private static final HttpClient CLIENT = new HttpClient(new MultiThreadedHttpConnectionManager());

	/**
	 * Executes the method and reads its whole body. A status outside 2xx throws HttpException.
	 */
	public static PostResult executeMethod(HttpMethodBase pMethod) throws IOException {
		try {
			int status = CLIENT.executeMethod(getHostConfiguration(pMethod), pMethod);
			byte[] body = pMethod.getResponseBody();
			if(status < 200 || status >= 300) {
				throw new HttpException("HTTP " + status + " for " + pMethod.getURI());
			}
			return new PostResult(body == null ? new byte[0] : body, pMethod.getResponseCharSet());
		} finally {
			pMethod.releaseConnection();
		}
	}

	/** Chosen on every call, so a proxy set after start-up applies. */
	private static HostConfiguration getHostConfiguration(HttpMethodBase pMethod) throws IOException {
		HostConfiguration config = new HostConfiguration();
		Proxy proxy = ProxySelector.getDefault().select(URI.create(pMethod.getURI().getEscapedURI())).get(0);
		if(proxy.type() == Proxy.Type.HTTP) {
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			config.setProxy(address.getHostString(), address.getPort());
		}
		return config;
	}
}
