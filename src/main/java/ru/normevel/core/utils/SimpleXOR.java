package ru.normevel.core.utils;

public class SimpleXOR {	
	public static String encrypt(final String plain, final String key) {
		if(plain == null) {
			return "";
		}
		String res = "";
		
		String newKey = key;
		while(newKey.length() < plain.length()) {
			newKey += newKey;
		}
		newKey = newKey.substring(0, plain.length());
		byte[] bPln = plain.getBytes();
		byte[] bKey = newKey.getBytes();
		for (int i = 0; i < bPln.length; i++) {
			res += " " + Integer.toHexString(bPln[i] ^ bKey[i]);
		}
		return res.substring(1);
	}
	
	public static String decrypt(final String encoded, final String key) {
		if(encoded == null) {
			return "";
		}
		String[] cntTmp = encoded.split(" ");
		String newKey = key;
		while(newKey.length() < cntTmp.length) {
			newKey += newKey;
		}
		newKey = newKey.substring(0, cntTmp.length);
		String res = "";
		byte[] bEnc = new byte[cntTmp.length];
		for (int i = 0; i < bEnc.length; i++) {
			try {
				bEnc[i] = (byte) Integer.parseInt(cntTmp[i], 16);
			} catch(NumberFormatException e) {
				return "";
			}
		}
		byte[] bKey = newKey.getBytes();
		for (int i = 0; i < bEnc.length; i++) {			
			int cTmp = bEnc[i] ^ bKey[i];
			res += (char)cTmp;
		}
		return res;
	}
}
