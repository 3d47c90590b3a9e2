/*
 * Downloads URLs through URLConnection into a stream, a file or a string, with an optional size
 * limit, checksum, progress listener, cancellation, timeout, request headers and proxy. Every
 * download overload ends in the nine-argument one, which opens the connection, checks the declared
 * length against the limit, then copies 1024-byte chunks while feeding the checksum and listener.
 * downloadUrl buffers the body in memory and inflates it when the response's Content-Encoding is
 * gzip or deflate, before turning it into text. Request headers carry a user agent picked at
 * random from a shared list, which is loaded once from a URL through cacheUrl. cacheUrl keeps a
 * copy of that list, and its MD5, in a cache directory under the temporary directory.
 */
package ru.normevel.core.download;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import ru.normevel.core.hash.CancelableProgressListener;
import ru.normevel.core.hash.ProgressListener;
import ru.normevel.core.utils.IQueueEndListener;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.QueueHandler;
import ru.normevel.core.utils.StringHelper;

/**
 * Скачивариватель файлов.
 */
@SuppressWarnings("unused")
public class FileDownload {
	public static final String GZIP = "gzip";
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String BYTES = "bytes";
	public static final String UTF8 = "UTF-8";

	private static final Pattern PATTERN = Pattern.compile(" ([km])?bytes");
	/**
	 * Shared by all threads and guarded by locking on the list itself; generateUserAgent fills it
	 * on first use and setUserAgent replaces its contents.
	 */
	private static final List<String> AGENT_LIST = new ArrayList<String>();
	/**
	 * Cache file name under which cacheUrl stores the downloaded agent list.
	 */
	public static final String AGENTS_TXT = "agents.txt";

	/**
	 * Скачать файл.
	 * 
	 * @param pUrl
	 *            - URL.
	 * @param pFile
	 *            - файл.
	 * @param pProgressListener
	 *            - считальщик скачанного.
	 * @param pCheckSum
	 *            - котрольная сумма.
	 * @param pSizeMax
	 *            - максимальный размер.
	 * @return - скачанный размер.
	 * @throws IOException
	 *             - ошибки ввода/вывода.
	 */
	public static long download(String pUrl, File pFile, ProgressListener pProgressListener, Checksum pCheckSum,
			long pSizeMax) throws IOException {
		// Passes timeout 0, so getConnection sets no timeouts; the download overload closes the
		// file stream in every case.
		try {
			return download(pUrl, new BufferedOutputStream(new FileOutputStream(pFile)), pProgressListener, pCheckSum,
					pSizeMax, 0);
		} finally {
			// An empty file is removed after a failure before any byte arrived, and also after a
			// successful download of an empty body.
			if (pFile.length() == 0) {
				pFile.delete();
			}
		}
	}

	public static long download(String pUrl, OutputStream pOs, ProgressListener pProgressListener, Checksum pCheckSum,
			long pSizeMax, int pTimeout) throws IOException {
		// No extra headers, no proxy and no response-header map.
		return download(pUrl, pOs, pProgressListener, pCheckSum, pSizeMax, pTimeout, null, null, null);
	}

	public static long download(String pUrl, OutputStream pOs, ProgressListener pProgressListener, Checksum pCheckSum,
			long pSizeMax, int pTimeout, Map<String, String> pHeaderProperties, Proxy pProxy) throws IOException {
		return download(pUrl, pOs, pProgressListener, pCheckSum, pSizeMax, pTimeout, pHeaderProperties, pProxy, null);
	}

	public static long download(String pUrl, OutputStream pOs, ProgressListener pProgressListener, Checksum pCheckSum,
			long pSizeMax, int pTimeout, Map<String, String> pHeaderProperties, Proxy pProxy,
			Map<String, List<String>> pResponceProperties) throws IOException {
		// The caller's pOs is owned from here on: it is closed on success and on failure alike.
		InputStream is = null;
		try {
			URLConnection conLoc = getConnection(new URL(pUrl), pTimeout, pProxy);
			if (pHeaderProperties != null) {
				for (Map.Entry<String, String> entry : pHeaderProperties.entrySet()) {
					conLoc.addRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// Request headers must be added before this call, because reading the length connects
			// and URLConnection then rejects request properties; -1 means the server sent no
			// length.
			long contentLength = getContentLength(conLoc);
			if (pResponceProperties != null) {
				pResponceProperties.putAll(conLoc.getHeaderFields());
			}
			// A negative pSizeMax disables the limit. An unknown length (-1) always passes here
			// and is only checked while reading, inside updateListener, which checks only when a
			// listener is given.
			if ((pSizeMax >= 0) && (contentLength > pSizeMax)) {
				throw new SizeLimitExceededException(contentLength, pSizeMax);
			}
			is = conLoc.getInputStream();
			byte[] ba = new byte[1024];
			long processedCount = 0;

			long itemLoc;
			// The read comes before the cancel check, so when ENOUGH ends the loop, the chunk just
			// read is neither written nor counted; CANCEL throws out of the loop instead.
			while ((((itemLoc = is.read(ba)) != -1)) && (!checkCanceled(pProgressListener))) {
				if (pOs != null) {
					// The cast is safe, since read returns at most the buffer size of 1024.
					pOs.write(ba, 0, (int) itemLoc);
				}
				processedCount += itemLoc;
				if (pCheckSum != null) {
					pCheckSum.update(ba, 0, (int) itemLoc);
				}
				// contentLength may be -1 here when the server sent no length.
				updateListener(pProgressListener, processedCount, contentLength, pSizeMax);
			}
			// A final update reports total equal to the count, so the listener sees completion
			// when the length was unknown or reading stopped early; for example, no length header
			// and 5000 bytes read gives update(5000, 5000, 1).
			if (contentLength != processedCount) {
				updateListener(pProgressListener, processedCount, processedCount, pSizeMax);
			}
			if (pOs != null) {
				// A failing final flush or close means the data was not all written: it is thrown.
				pOs.close();
			}
			return processedCount;
		} catch (FileNotFoundException ex) {
			// The rethrown exception carries only the URL as its message; the original is not
			// attached as the cause.
			if (pUrl.equals(ex.getMessage())) {
				throw ex;
			}
			throw new FileNotFoundException(pUrl);
		} catch (ConnectException ex) {
			// Puts the URL in the message and keeps the original as the cause.
			ConnectException exLoc = new ConnectException("url " + pUrl + " cannot be downloaded");
			exLoc.initCause(ex);
			throw exLoc;
		} finally {
			// Errors on close or flush here are swallowed, so they never replace the original
			// exception; each stream is closed even when the other fails.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				//
			}
			try {
				if (pOs != null) {
					pOs.flush();
					pOs.close();
				}
			} catch (IOException ex) {
				//
			}
		}
	}

	private static URLConnection getConnection(URL pUrl, int pTimeout, Proxy pProxy) throws IOException {
		// With a null proxy, the platform's default proxy selection applies.
		URLConnection con = (pProxy != null) ? pUrl.openConnection(pProxy) : pUrl.openConnection();

		// A timeout of zero or less leaves the connection's defaults; a positive value is used for
		// both the connect and the read timeout.
		if (pTimeout > 0) {
			con.setConnectTimeout(pTimeout);
			con.setReadTimeout(pTimeout);
		}
		return con;
	}

	private static boolean checkCanceled(ProgressListener pListener) throws CancelDownloadException {
		// Listeners that are null or not cancelable never stop the loop.
		if (pListener instanceof CancelableProgressListener) {
			CancelType canceledLoc = ((CancelableProgressListener) pListener).getCanceled();
			if (CancelType.CANCEL.equals(canceledLoc)) {
				throw new CancelDownloadException();
			} else if (CancelType.ENOUGH.equals(canceledLoc)) {
				return true;
			}
		}
		return false;
	}

	public static long getLength(String pUrl, int pTimeout) throws IOException {
		try {
			// A limit of 1 makes any declared length above 1 throw before the body is read; for
			// example, a header of 5000 throws (5000, 1), and 5000 is returned. With a length of
			// 0, 1 or unknown, no listener is given, so the whole body is read into a null stream
			// and its byte count is returned.
			return download(pUrl, (OutputStream) null, null, null, 1, pTimeout);
		} catch (IOException ex) {
			if (ex instanceof SizeLimitExceededException) {
				return ((SizeLimitExceededException) ex).getLength();
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Обновляет считальщика.
	 * 
	 * @param pProgressListener
	 *            - считальщик.
	 * @param pProcessedCount
	 *            - обработанно.
	 * @param pContentLength
	 *            - размер контента
	 * @param pSizeMax
	 *            - макисмальный размер файла.
	 * @throws IOException
	 *             - ошибки ввода/вывода.
	 */
	private static void updateListener(ProgressListener pProgressListener, long pProcessedCount, long pContentLength,
			long pSizeMax) throws IOException {
		if (pProgressListener != null) {
			// The listener is updated before the limit check, so it sees the chunk that breaks the
			// limit, which has already been written to pOs.
			pProgressListener.update(pProcessedCount, pContentLength, 1);
			// For example, with a limit of 1000, the first chunk brings the count to 1024 and
			// throws (1024, 1000).
			if ((pSizeMax >= 0) && (pProcessedCount > pSizeMax)) {
				throw new SizeLimitExceededException(pProcessedCount, pSizeMax);
			}
		}
	}

	/**
	 * Возвращает размер соединения.
	 * 
	 * @param pConnection
	 *            - соединение.
	 * @return - размер.
	 */
	public static long getContentLength(URLConnection pConnection) {
		return pConnection.getContentLengthLong();
	}

	/**
	 * Скачивание юрла.
	 * 
	 * @param pUrl
	 *            - URL.
	 * @return - соданное
	 * @throws IOException
	 *             - ошибка ввода/вывода
	 */
	public static String downloadUrl(String pUrl, Charset pCharset) throws IOException {
		// No compression is asked for, and no response headers are collected.
		return downloadUrl(pUrl, pCharset, false);
	}

	public static String downloadUrl(String pUrl, Charset pCharset, boolean pAllowGzip) throws IOException {
		return downloadUrl(pUrl, pCharset, pAllowGzip, null);
	}

	public static String downloadUrl(String pUrl, Charset pCharset, boolean pAllowGzip, Proxy pProxy)
			throws IOException {
		return downloadUrl(pUrl, pCharset, pAllowGzip, pProxy, null);
	}

	public static String downloadUrl(String pUrl, Charset pCharset, boolean pAllowGzip, Proxy pProxy,
			Map<String, List<String>> pResponceProperties) throws IOException {
		Map<String, String> headerProperties = null;
		if (pAllowGzip) {
			headerProperties = new HashMap<String, String>(1);
			addGzipHeader(headerProperties);
		}
		// When gzip is asked for but no map is given, a fresh map is passed so that the
		// Content-Encoding header is still seen by the decoding step; with no gzip and a null map,
		// the body is returned as sent.
		return downloadUrl(pUrl, pCharset, 0, headerProperties, pProxy, headerProperties != null
				&& pResponceProperties == null ? new HashMap<String, List<String>>() : pResponceProperties);
	}

	public static Map<String, String> addGzipHeader(Map<String, String> pHeaderProperties) {
		pHeaderProperties.put(ACCEPT_ENCODING, GZIP + ", deflate");
		return pHeaderProperties;
	}

	/**
	 * Скачивание юрла.
	 * 
	 * @param pUrl
	 *            - URL.
	 * @param pConnectTimeout
	 *            - таймаут.
	 * @param pHeaderProperties
	 *            - хидеры.
	 * @return - соданное
	 * @throws IOException
	 *             - ошибка ввода/вывода
	 */
	public static String downloadUrl(String pUrl, Charset pCharset, int pConnectTimeout,
			Map<String, String> pHeaderProperties, Proxy pProxy, Map<String, List<String>> pResponceProperties)
			throws IOException {
		// Used here only as a memory buffer; the download runs with no listener, no checksum and
		// no limit (-1).
		ByteArrayOutputStream baos = new GZIPByteArrayOutputStream();
		download(pUrl, baos, null, null, -1, pConnectTimeout, pHeaderProperties, pProxy, pResponceProperties);
		// download fills the map with every header of the response, keyed by header name.
		if (pResponceProperties != null && !pResponceProperties.isEmpty()) {
			List<String> list = pResponceProperties.get("Content-Encoding");
			// Only the first Content-Encoding value is checked, and it must equal "gzip" or "deflate"
			// (both asked for by addGzipHeader) exactly. Any other encoding is returned undecoded.
			boolean gzipLoc = ((list != null) && !list.isEmpty() && GZIP.equals(list.get(0)));
			boolean deflateLoc = ((list != null) && !list.isEmpty() && "deflate".equals(list.get(0)));
			if (gzipLoc || deflateLoc) {
				// The deflate branch uses InflaterInputStream, which reads zlib-wrapped data.
				InputStream np = gzipLoc ? new GZIPInputStream(new ByteArrayInputStream(baos.toByteArray()))
						: new InflaterInputStream(new ByteArrayInputStream(baos.toByteArray()));
				// The scratch buffer is sized to the compressed length; the loop stops when read
				// returns -1 at the end of the inflated data.
				byte[] bytes = new byte[baos.size()];
				baos = new ByteArrayOutputStream();
				int len;
				while ((len = np.read(bytes)) > 0) {
					baos.write(bytes, 0, len);
				}
				np.close();
				baos.close();
			}
		}
		// A null charset decodes with the platform default.
		return pCharset != null ? new String(baos.toByteArray(), pCharset) : new String(baos.toByteArray());
	}

	public static Map<String, String> getRequestHeaders(String pReferer, IValueProvider<String> pUserAgentsUrlProvider) {
		// Uses "ru" as the Accept-Language value.
		return getRequestHeaders(pReferer, "ru", pUserAgentsUrlProvider);
	}

	public static Map<String, String> getRequestHeaders(String pReferer, String pLanguage,
			IValueProvider<String> pUserAgentsUrlProvider) {
		Map<String, String> result = new HashMap<String, String>(3);
		result.put("Accept-Language", pLanguage);
		result.put("User-Agent", generateUserAgent(pUserAgentsUrlProvider));
		// Referer is added only for a non-empty value, so the map holds two or three headers.
		if (!StringHelper.isEmpty(pReferer)) {
			result.put("Referer", pReferer);
		}
		return result;
	}

	/**
	 * After this call the list is never empty, so generateUserAgent always returns this agent and
	 * never loads from the network.
	 */
	public static void setUserAgent(String pAgent) {
		synchronized (AGENT_LIST) {
			AGENT_LIST.clear();
			AGENT_LIST.add(pAgent);
		}
	}

	public static String generateUserAgent(IValueProvider<String> pUserAgentsUrlProvider) {
		List<String> list = AGENT_LIST;
		// The empty check is repeated under the lock, so only one thread loads while the others
		// wait and then find the list filled.
		if (list.isEmpty()) {
			synchronized (list) {
				if (list.isEmpty()) {
					// A failed load is only printed and leaves the list empty, so the fallback
					// agent is returned and the next call tries again.
					try {
						if (pUserAgentsUrlProvider == null) {
							throw new IOException("browserListUrl is null");
						}
						final String userAgentsUrl = pUserAgentsUrlProvider.getValue();
						System.out.println("begin loading agents from " + userAgentsUrl);
						// Refresh is true, so the network is asked first, and the cached file is
						// used only when the Content-MD5 header matches the stored digest.
						String agentsUrlLoc = cacheUrl(userAgentsUrl, AGENTS_TXT, list, true);
						System.out.println("done loading agents from " + agentsUrlLoc);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// index = floor(random * size) stays in 0..size-1. For example, with 4 agents and random
		// 0.9 the index is 3. Under the lock, so a load or setUserAgent never changes the list between
		// size and get.
		synchronized (list) {
			// Fallback agent for when no list could be loaded.
			return list.isEmpty() ? "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.1 (KHTML, like Gecko) Chrome/22.0.1207.1 Safari/537.1"
					: list.get((int) (Math.random() * list.size()));
		}
	}

	public static String cacheUrl(final String pUrl, String pFileName, List<String> pResultList, boolean pRefresh)
			throws IOException {
		// The files live in javaCache under java.io.tmpdir; the mkdir result is ignored, so an
		// existing directory is fine.
		final File cacheDir = new File(System.getProperty("java.io.tmpdir"), "javaCache");
		cacheDir.mkdir();
		final File linesFile = new File(cacheDir, pFileName);

		final File md5File = new File(cacheDir, pFileName + ".md5");

		String md5Digest = null;
		if (md5File.exists()) {
			BufferedReader md5Reader = new BufferedReader(new InputStreamReader(new FileInputStream(md5File)));
			// The stored digest is the first line of the .md5 file, trimmed.
			md5Digest = md5Reader.readLine().trim();
			md5Reader.close();
		}

		// A missing cache file has length 0, so the network is used when asked to refresh or when
		// there is no cached copy.
		if (pRefresh || linesFile.length() <= 0) {
			URLConnection con = new URL(pUrl).openConnection();
			// The header value is compared with the stored digest as a plain string.
			final String checksum = con.getHeaderField("Content-MD5");

			final boolean checksumEmpty = StringHelper.isEmpty(checksum);

			if (!checksumEmpty && !StringHelper.isEmpty(md5Digest) && md5Digest.equals(checksum)) {
				// md5 совпадает, кэш читается из файла
			} else {
				// No writer is made when refreshing and the server sends no checksum, so the lines
				// go only into the result list and the cached file is left as it was.
				BufferedWriter linesWriter = checksumEmpty && pRefresh ? null : new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(linesFile)));
				if (linesWriter != null) {
					// The old digest no longer tells of the lines file, which a failure may leave partial.
					md5File.delete();
				}
				BufferedReader streamReader = null;
				try {
					// The body must be gzip-compressed; otherwise GZIPInputStream fails here.
					streamReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
							con.getInputStream())));
					String lineLoc;
					while ((lineLoc = streamReader.readLine()) != null) {
						// Lines are trimmed both in the list and in the cache file.
						lineLoc = lineLoc.trim();
						pResultList.add(lineLoc);
						if (linesWriter != null) {
							linesWriter.write(lineLoc);
							linesWriter.newLine();
						}
					}
				} finally {
					if (streamReader != null) {
						streamReader.close();
					}
					if (linesWriter != null) {
						linesWriter.close();
					}
				}
				if (linesWriter != null) {
					// The digest is saved only with a freshly written file and a checksum header,
					// so a later refresh with the same header reads the cache instead of the body.
					if (!StringHelper.isEmpty(checksum)) {
						final BufferedWriter md5Writer = new BufferedWriter(new OutputStreamWriter(
								new FileOutputStream(md5File)));
						md5Writer.write(checksum);
						md5Writer.close();
					}
				}
				// The source URL is returned for a network load and the file path for a cache
				// read; generateUserAgent only logs it.
				return pUrl;
			}
		}
		// Reached when the checksum matched, or when no refresh was asked and the cache file is
		// non-empty.
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(new FileInputStream(linesFile)));
		String string;
		while ((string = streamReader.readLine()) != null) {
			pResultList.add(string.trim());
		}
		streamReader.close();
		return linesFile.getAbsolutePath();
	}

	public static void main(String[] pArgs) throws IOException {
		// With a second argument, the URL is saved to the file named in it, and a third argument
		// ("true"/"false") is then needed for the gzip header. With only the URL, it is fetched
		// 1000 times through a QueueHandler.
		final String url = pArgs[0];
		if (pArgs.length > 1) {
			FileOutputStream fos = new FileOutputStream(new File(pArgs[1]));
			Map<String, String> map = new HashMap<String, String>(3);
			if (Boolean.parseBoolean(pArgs[2])) {
				addGzipHeader(map);
			}
			Map<String, List<String>> resp = new HashMap<String, List<String>>();
			final long start = System.currentTimeMillis();
			// The file receives the bytes as sent, still compressed if the server used gzip, since
			// only downloadUrl inflates.
			download(url, fos,

			new CancelableProgressListener() {

				// Never set, so getCanceled always returns null and the download is never stopped.
				private CancelType cancelType = null;

				@Override
				public void update(long pProcessedCount, long pTotalRecords, int pStep) {
					System.out.println("update " + pProcessedCount + " " + (System.currentTimeMillis() - start));
				}

				@Override
				public CancelType getCanceled() {
					return cancelType;
				}
			}, null, -1, 0, map, null, resp);
			// Prints every response header collected by download.
			for (Map.Entry<String, List<String>> entry : resp.entrySet()) {
				System.out.println(entry);
			}
		} else {

			final long start = System.currentTimeMillis();

			QueueHandler qh = new QueueHandler(30, "queue", new IQueueEndListener() {

				@Override
				public void queueEnded() {
					// Prints the elapsed milliseconds and ends the JVM.
					System.out.println("queueEnded " + (System.currentTimeMillis() - start));
					System.exit(0);
				}
			}, null, null, false);
			// Counts completed downloads, shared by all the tasks.
			final AtomicInteger ai = new AtomicInteger(0);
			for (int i = 0; i < 1000; i++) {
				qh.add(Integer.toString(i), new Runnable() {
					@Override
					public void run() {
						try {
							downloadUrl(url, Charset.forName(UTF8), true);
							System.out.println(ai.incrementAndGet());
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				});
			}
			qh.close();
		}
	}
}
