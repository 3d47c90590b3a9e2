package ru.normevel.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The body of an executed HTTP method, read whole so that the connection can be released.
 */
public class PostResult {
	private final byte[] m_body;
	private final String m_charset;

	public PostResult(byte[] pBody, String pCharset) {
		m_body = pBody;
		m_charset = pCharset;
	}

	/** The body as text, in the charset the reply declares (ISO-8859-1 when it declares none). */
	public String getResponse() throws UnsupportedEncodingException {
		return new String(m_body, m_charset);
	}

	public InputStream getResponseBodyAsStream() {
		return new ByteArrayInputStream(m_body);
	}
}
