package ru.normevel.tv;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.SystemOutCapture;
import ru.normevel.core.utils.JSON;
import ru.normevel.search.zona.type.TVDataProvider;

/**
 * The channels' stream links: the checks of ChannelDescription against the stand-in's streams (through the
 * JVM's proxy setting) and ports this test opens, the links BaseTVParser finds in players' pages, and
 * TVChannel's main.
 */
class TVChannelLinksTest {

	@Test
	void checksHttpStreamsAndRtmpAndMmsPorts() throws Exception {
		ProgramRun.standIn();
		// every http link of the channels: live streams with no length, and a player page naming an rtmp stream
		Map<String, Boolean> checks = new HashMap<>();
		for (TVChannel channel : TVDataProvider.PARSER.parseTVChannels(new HashMap<>())) {
			for (BroadcastLink link : channel.getBroadcastLinks()) {
				if (link.url.startsWith("http:")) {
					checks.put(link.url, ChannelDescription.checkConnection(link.url));
				}
			}
		}
		assertEquals(6, checks.size());
		assertFalse(checks.containsValue(false), checks.toString());
		assertFalse(ChannelDescription.checkConnection("http://stream.tv.site.example/gone.ts"));

		String rtmp;
		String mms;
		try (ServerSocket port = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			rtmp = "rtmp://127.0.0.1:" + port.getLocalPort() + "/live/1";
			mms = "mms://127.0.0.1:" + port.getLocalPort() + "?stream=3";
			assertTrue(ChannelDescription.checkConnection(rtmp));
			assertTrue(ChannelDescription.checkConnection(mms));
		}
		assertFalse(ChannelDescription.checkConnection(rtmp));
		assertFalse(ChannelDescription.checkConnection(mms));
		assertFalse(ChannelDescription.checkConnection("ftp://127.0.0.1/live"));
		assertFalse(ChannelDescription.checkConnection("127.0.0.1/live"));
	}

	@Test
	void rtmpLinkFromFlashVarsOrPlayerPage() {
		// streamer and file joined, the default port dropped
		assertEquals("rtmp://h.example/live/ch1", BaseTVParser.parseRtmpLink("flashvars=\"file=ch1&streamer=rtmp://h.example:1935/live&autostart=true\""));
		assertEquals("rtmp://h.example/app/a b", BaseTVParser.parseRtmpLink("file=a%20b&streamer=rtmp%3A%2F%2Fh.example%2Fapp\""));
		// a streamer that ends with the file is the link
		assertEquals("rtmp://h.example/app/ch2", BaseTVParser.parseRtmpLink("streamer=rtmp://h.example/app/ch2&file=ch2\""));
		// the first of the other forms, HTML-unescaped; a port that is not the default stays
		assertEquals("mms://h.example/ch3", BaseTVParser.parseRtmpLink("<param name=\"url\" value=\"mms://h.example:1755/ch3\"> vlc(\"http://h.example/x.ts\")"));
		assertEquals("http://h.example/s?a=1&b=2", BaseTVParser.parseRtmpLink("vlc(\"http://h.example/s?a=1&amp;b=2\")"));
		assertEquals("rtmp://h.example:1936/ch4", BaseTVParser.parseRtmpLink("{&quot;netConnectionUrl&quot;:&quot;rtmp://h.example:1936/ch4&quot;}"));
		assertEquals("rtmp://h.example/ch5", BaseTVParser.parseRtmpLink("player({file: \"rtmp://h.example/ch5\"})"));
		assertNull(BaseTVParser.parseRtmpLink("<html>no stream</html>"));
	}

	@Test
	void mainPrintsTheNameReplacements() throws Exception {
		Map<?, ?> printed = (Map<?, ?>) JSON.parse(SystemOutCapture.capture(() -> TVChannel.main(new String[0])));
		assertEquals(5, printed.size());
		assertEquals("TV1000", printed.get("TV 1000"));
		assertEquals("Украина", printed.get("(укр)"));
	}
}
