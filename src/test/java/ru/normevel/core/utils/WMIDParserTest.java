/*
 * Runs WMIDParser as a separate JVM against a file-based H2 database and checks which web_master
 * rows end up with a wmid. The test creates and fills the table and writes a properties file
 * naming the driver, URL and credentials. It then starts the child process with its HTTP proxy set
 * to the port that ProgramRun.standIn() reports, and reads the rows back in id order.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;

class WMIDParserTest {

	@Test
	void mainFillsMissingWmidsFromPurseSearch(@TempDir Path dir) throws Exception {
		String url = "jdbc:h2:" + dir.resolve("wm");
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
			s.execute("create table web_master(id bigint primary key, payment_info varchar(64), wmid varchar(16))");
			// The rows cover a lowercase purse padded with spaces, purses the lookup finds or does
			// not find, a purse not starting with R, a row that already has a wmid, a null purse,
			// and purses that repeat.
			s.execute("insert into web_master values (1, ' r123456789012 ', null), (2, 'R000000000042', null),"
					+ " (3, 'R999999999999', null), (4, 'Z123456789012', null), (5, 'R123456789012', '111111111111'), (6, null, null),"
					+ " (7, 'R123456789012', null), (8, ' r000000000042 ', null), (9, 'R123456789012', null), (10, 'R000000000042', null)");
		}
		Path props = dir.resolve("db.properties");
		Files.writeString(props, "driver=org.h2.Driver\nurl=" + url + "\nuser=sa\npassword=\n");
		// The child uses this JVM's java binary and class path, so it runs the same classes;
		// errors are merged into its output so they appear if the exit code is not 0.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dhttp.proxyHost=127.0.0.1",
				"-Dhttp.proxyPort=" + ProgramRun.standIn().getPort(), WMIDParser.class.getName(), props.toString())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet r = c.createStatement().executeQuery("select id, wmid from web_master order by id")) {
			while (r.next()) {
				rows.add(r.getLong(1) + "=" + r.getString(2));
			}
		}
		// Padded lowercase purses get the same wmid as their uppercase forms, rows 3, 4 and 6 stay
		// null, and row 5 keeps its existing value.
		assertEquals(List.of("1=312345678901", "2=300000000042", "3=null", "4=null", "5=111111111111", "6=null", "7=312345678901",
				"8=300000000042", "9=312345678901", "10=300000000042"), rows);
	}
}
