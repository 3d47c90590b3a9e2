package ru.normevel.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class PropertiesLoader {

	/** Opens the database named by the .properties file at pPath: driver, url, user, password. */
	public static Connection getConnection(String pPath) throws IOException, SQLException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(pPath);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		String driver = properties.getProperty("driver");
		if(driver != null) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("driver not found: " + driver, e);
			}
		}
		return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
				properties.getProperty("password"));
	}
}
