/*
 * Proxy socket address that also carries credentials, built directly or from a raw map with
 * hostname, port, username and password entries.
 */
package ru.normevel.core.proxy;

import java.net.InetSocketAddress;
import java.util.Map;

public class BaseProxyInfo extends InetSocketAddress {
	private static final long serialVersionUID = -7400364920625727718L;
	
	public String username, password;

    public BaseProxyInfo(Map proxyRaw) {
        this(toString(proxyRaw.get("hostname")),
                toInteger(proxyRaw.get("port")),
                toString(proxyRaw.get("username")),
                toString(proxyRaw.get("password")));
    }

    public BaseProxyInfo(String hostname, int port, String username, String password) {
        // InetSocketAddress rejects a null hostname, so a map without "hostname" makes
        // construction throw.
        super(hostname, port);

		this.username = username;
		this.password = password;
    }

    /**
     * A missing or non-numeric port falls back to 80, so "abc" gives 80.
     */
    protected static int toInteger(Object o) {
        if (o != null) {
            try {
                return Integer.parseInt(o.toString());
            } catch (NumberFormatException e) {
                return 80;
            }
        }
        return 80;
    }

    protected static String toString(Object o) {
        return o != null ? o.toString() : null;
    }
}
