/*
 * Reads a properties file and opens a JDBC connection from its driver, url, user and password
 * keys.
 */
package ru.normevel.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** A database connection from a .properties file with the keys driver, url, user and password. */
public class PropertiesLoader {

	public static Connection getConnection(String path) throws IOException, SQLException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			properties.load(in);
		} finally {
			// Closing in finally frees the file even when load fails.
			in.close();
		}
		String driver = properties.getProperty("driver");
		// With no driver key, DriverManager must find a driver for the url among those already
		// registered.
		if(StringHelper.isNotEmpty(driver)) {
			try {
				Class.forName(driver.trim());
			} catch(ClassNotFoundException e) {
				throw new SQLException("No JDBC driver " + driver, e);
			}
		}
		// A missing url, user or password key passes null.
		return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"), properties.getProperty("password"));
	}
}
