package com.galderia.azureus.ui.swt.browser.listener.user;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.eclipse.swt.browser.Browser;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.http.HttpHelper;
import ru.quasatec.sync.manager.GZIPPostMethod;

/**
 * The page of the running program as the user forms drive it, and the stand-in sync server as
 * another client sees it.
 */
public class UserPage {

	public static final String SYNC = "http://sync.site.example";

	public static Browser page() throws Exception {
		return ProgramRun.page("user.login");
	}

	/** Fills the form of the user operation with name/value pairs, forgets the page calls so far and sends it. */
	public static void send(String operation, String... fields) throws Exception {
		ProgramRun.send("user." + operation, fields);
	}

	/** Forgets the page calls so far. */
	public static void forget() throws Exception {
		Browser browser = page();
		ProgramRun.ui(() -> browser.execute("calls = {}"));
	}

	public static String waitForCall(String function, String part) throws Exception {
		ProgramRun.waitFor(function + " with " + part, () -> String.valueOf(ProgramRun.call(function)).contains(part));
		return ProgramRun.call(function);
	}

	/** The value of code, in a condition that can't throw: null when it fails. */
	public static <T> T quietly(Callable<T> code) {
		try {
			return code.call();
		} catch (Exception e) {
			return null;
		}
	}

	/** A user call on the sync server, e.g. "/confirm?username=x". */
	public static String user(String call) throws Exception {
		return FileDownload.downloadUrl(SYNC + call, StandardCharsets.UTF_8);
	}

	/** A pref call on the sync server: the gzipped JSON request and reply. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> pref(String call, Map<String, Object> request) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(body)) {
			zip.write(JSON.toString(request).getBytes(StandardCharsets.UTF_8));
		}
		GZIPPostMethod post = new GZIPPostMethod(SYNC + "/pref/" + call);
		post.setRequestEntity(new ByteArrayRequestEntity(body.toByteArray()));
		byte[] reply = new GZIPInputStream(HttpHelper.executeMethod(post).getResponseBodyAsStream()).readAllBytes();
		return (Map<String, Object>) JSON.parse(new String(reply, StandardCharsets.UTF_8));
	}

	/** What the server holds for the user: variable name to value string. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> serverPrefs(String username) throws Exception {
		return (Map<String, String>) pref("get", Map.of("username", username, "guid", "test", "all", true)).get("data");
	}
}
