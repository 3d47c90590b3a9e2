/*
 * Recursively reads every file under the path given first, collects each line containing the
 * second argument, and prints only the number of matching lines. Files are decoded with the
 * platform default charset, and a line with several matches counts once.
 */
package ru.normevel.core.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SubstringFinder {
	public static void main(String[] args) throws IOException {
		List<String> res = new ArrayList<>();
		
		findSubstring(new File(args[0]), args[1], res);
		
		System.out.println(res.size());
	}

	private static void findSubstring(File f, String substr, List<String> res) throws IOException {
		if(f.isDirectory()) {
			for(File sub: f.listFiles()) {
				findSubstring(sub, substr, res);
			}
		}
		else {
			BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String line;
			
			while ((line = bfr.readLine()) != null) {
				if(line.contains(substr)) {
					res.add(line);
				}
			}
			
			bfr.close();
		}
	}
}
