/*
 * Reads the file that a URL names under the workspace folder. The folder is found once and cached:
 * first from ClassHelper, else by walking up from the wtp.deploy property to a .metadata directory
 * and taking its parent.
 */
package ru.normevel.core.protocol.workspace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.normevel.core.tools.ClassHelper;
import ru.normevel.core.utils.StringHelper;

public class WorkspaceURLConnection extends URLConnection {
	/**
	 * Stays null while no folder is found, so the lookup is retried on each call.
	 */
	private static File WORKSPACE=null;
	
	protected WorkspaceURLConnection(URL url) {
		super(url);
	}

	@Override public void connect() throws IOException {}
	
	@Override
	public InputStream getInputStream() throws IOException {
		// Host plus path form the relative path, so host "proj" with path "/src/a.txt" opens
		// <workspace>/proj/src/a.txt.
		return new BufferedInputStream(new FileInputStream(new File(getWorkspaceFolder(),getURL().getHost()+getURL().getFile())));
	}
	
	private static File getWorkspaceFolder() {
		if(WORKSPACE==null) {
			WORKSPACE = ClassHelper.getWorkspaceFolder();
			
			if(WORKSPACE==null) {
				String deployPath = System.getProperty("wtp.deploy");
			
				if(!StringHelper.isEmpty( deployPath )) {
					File f = new File(deployPath);
					while(f!=null && !f.getName().equals(".metadata")) {
						f = f.getParentFile();
					}
					
					if(f!=null) {
						WORKSPACE = f.getParentFile();
					}
				}
			}
		}
		
		return WORKSPACE;
	}
}
