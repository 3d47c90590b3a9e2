/*
 * Checks whether a stream link answers, and knows the default ports of the rtmp, mms and http
 * schemes. An http link is probed by downloading the start of the response and looking at its
 * length and Content-Type. A link with another known scheme is checked by opening a TCP connection
 * to the host and port taken from the link. BaseTVParser also calls getDefaultPort to strip
 * redundant ports.
 */
package ru.normevel.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.download.CancelType;
import ru.normevel.core.download.FileDownload;
import ru.normevel.core.hash.CancelableProgressListener;
import ru.normevel.core.utils.ExceptionHelper;

public class ChannelDescription {
	private static final int MIN_LENGTH = 50000;
	private static final int MAX_LENGTH = Integer.MAX_VALUE / 2;
	private static final List<String> PROTOCOLS = new ArrayList<>();
	private static final Map<String, Integer> PORTS = new HashMap<>();

	static {
		PORTS.put("rtmp", 1935);
		PORTS.put("mms", 1755);
		PORTS.put("http", 80);

		for (String k : PORTS.keySet()) {
			PROTOCOLS.add(k + "://");
		}
	}

	public static Integer getDefaultPort(final String link) {
		Integer result = null;
		String[] split = link.split("://");

		if (split.length == 2) {
			result = PORTS.get(split[0]);
		}

		return result;
	}

	public static boolean checkConnection(final String link) {
		String[] split = link.split("://");

		if (split.length != 2) {
			System.out.println("BAD LINK " + link);

			return false;
		}

		String protocol = split[0];

		if ("http".equals(protocol)) {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Map<String, List<String>> headers = new HashMap<>();
				// Long.MIN_VALUE marks that no length has been reported yet, and the listener
				// keeps only the first length it is given. If the listener is never called, the
				// value stays below MIN_LENGTH.
				final long[] len = new long[]{Long.MIN_VALUE};

				CancelableProgressListener cl = new CancelableProgressListener() {
					private CancelType type = null;

					@Override
					public void update(long readBytes, long length, int bps) {
						if (len[0] == Long.MIN_VALUE) {
							len[0] = length;
						}
						// The download is cancelled once more than MIN_LENGTH bytes have arrived.
						if (readBytes > MIN_LENGTH) {
							type = CancelType.ENOUGH;
						}
					}

					@Override
					public CancelType getCanceled() {
						return type;
					}
				};
				FileDownload.download(link, os, cl, null, -1L, 10000, null, null, headers);

				// тип содержимого проверяется только при слишком малой или слишком большой длине
				if ((len[0] < MIN_LENGTH) || (len[0] > MAX_LENGTH)) {
					List<String> values = null;

					for (Map.Entry<String, List<String>> e : headers.entrySet()) {
						if ("Content-Type".equalsIgnoreCase(e.getKey())) {
							values = e.getValue();

							break;
						}
					}

					if ((values != null) && !values.isEmpty()) {
						String value = values.get(0);
						String[] typeCharset = value.split(";");
						String type = typeCharset[0];
						String[] mediaSubtype = type.split("/");

						if (mediaSubtype.length > 1) {
							if (("video".equals(mediaSubtype[0])) || ("application".equals(mediaSubtype[0]))) {
								return true;
							}
							if ("text".equals(mediaSubtype[0])) {
								// The charset comes from a "charset=" parameter when one is
								// present, as in "text/plain; charset=UTF-8", and otherwise from
								// the platform default.
								String charset = Charset.defaultCharset().name();

								if (typeCharset.length > 1) {
									String[] ch = typeCharset[1].trim().split("=");

									if ((ch.length > 1) && ("charset".equals(ch[0]))) {
										charset = ch[1];
									}
								}

								String s = new String(os.toByteArray(), charset);

								// A text body is accepted if it contains an address starting with
								// any known scheme prefix.
								for (String protocolPrefix : PROTOCOLS) {
									if (s.contains(protocolPrefix)) {
										return true;
									}
								}
							}
						}
					}
				}

				// Reaching this point means the link was rejected. The link, the headers and at
				// most the first 255 body bytes are written to stderr.
				System.err.println();
				System.err.println(link);
				System.err.println(headers);
				System.err.println();

				byte[] bs = os.toByteArray();

				System.err.println(new String(bs, 0, Math.min(bs.length, 255)));
			} catch (IOException e) {
				System.err.println("ERROR " + link + " " + e);
			}

			return false;
		} else {
			Integer port = PORTS.get(protocol);

			if (port == null) {
				System.out.println("BAD LINK " + link);
				return false;
			}
			split = split[1].split("[/\\?]")[0].split(":");
			if (split.length > 1) {
				port = Integer.parseInt(split[1]);
			}

			return checkServerPort(split[0], port);
		}
	}

	/**
	 * A successful check means only that a TCP connection opened. The socket is closed right away,
	 * and any IOException gives false.
	 */
	static boolean checkServerPort(final String server, final Integer port) {
		Socket s = null;

		try {
			s = new Socket(server, port);

			return true;
		} catch (IOException ignore) {
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (Throwable t) {
					ExceptionHelper.handleThrowable(t);
				}
			}
		}

		return false;
	}
}
