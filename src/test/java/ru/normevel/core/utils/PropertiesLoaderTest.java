package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesLoaderTest {

	@Test
	void connectsWithTheFilesSettings(@TempDir Path dir) throws Exception {
		Path props = dir.resolve("db.properties");
		Files.writeString(props, "driver=org.h2.Driver\nurl=jdbc:h2:mem:pl\nuser=sa\npassword=\n");
		try (Connection c = PropertiesLoader.getConnection(props.toString());
				ResultSet rs = c.createStatement().executeQuery("select 40 + 2")) {
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		}
		Files.writeString(props, "driver=no.Such\nurl=jdbc:h2:mem:pl\n");
		assertThrows(java.sql.SQLException.class, () -> PropertiesLoader.getConnection(props.toString()));
	}
}
