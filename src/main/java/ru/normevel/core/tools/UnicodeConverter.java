package ru.normevel.core.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class UnicodeConverter {
	public final static int MIN = '\u0080';
	
	public static void main(String[] args) throws IOException {
		BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), args.length > 1 ? args[1] : "cp1251"));
		String line;
		
		while((line = bfr.readLine()) != null) {
			System.out.println(convert(line));
		}
		
		bfr.close();
	}
	
	public static String convert(String line) {
		char[] chars = line.toCharArray();
		StringBuffer res = new StringBuffer();
		
		for(char c: chars) {
			if(c >= MIN) {
				res.append(getUnicodeSymbol(c));
			}
			else {
				res.append(c);
			}
		}
		
		return res.toString();
	}
	
	private static StringBuffer getUnicodeSymbol(int c) {
		StringBuffer sb = new StringBuffer(Integer.toHexString(c));
		
		while(sb.length() < 4) {
			sb.insert(0, "0");
		}
		
		sb.insert(0, "\\u");
		
		return sb;
	}

	public static String convertEncodedToUnicode(String line) {
		return loadConvert(line.toCharArray());
	}
	
	private static String loadConvert (char[] in) {
		char aChar;
		int len = in.length;
		int end = len; 
		int i;

		char[] convtBuf = new char[1024];
		
		// Each input char adds at most one output char, so a buffer as long as the input suffices.
		// Above 1024 the buffer is twice the input, clamped to Integer.MAX_VALUE if doubling
		// overflows.
		if (convtBuf.length < len) {
			if((len << 1) < 0) len = Integer.MAX_VALUE;
			else len <<= 1;
			convtBuf = new char[len];
		}
		
		char[] out = convtBuf;
		int outLen = 0;

		for (i = 0; i < end;) {
			aChar = in[i++];
			if (aChar == '\\') {
				aChar = in[i++];
				if (aChar == 'u') {
					// Read the xxxx
					int value = 0;
					for (int j = 0; j < 4; j++) {
						aChar = in[i++];
						switch (aChar) {
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								value = (value << 4) + aChar - '0';
								break;
							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
								value = (value << 4) + 10 + aChar - 'a';
								break;
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
								value = (value << 4) + 10 + aChar - 'A';
								break;
							default:
								throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
						}
					}
					out[outLen++] = (char)value;
				} else {
					// Only t, r, n and f are mapped; any other escaped character, such as \\ or
					// \=, is written without its backslash.
					if (aChar == 't') aChar = '\t'; 
					else if (aChar == 'r') aChar = '\r';
					else if (aChar == 'n') aChar = '\n';
					else if (aChar == 'f') aChar = '\f'; 
					out[outLen++] = aChar;
				}
			} else {
				out[outLen++] = aChar;
			}
		}
		
		return new String (out, 0, outLen);
	}		
}
