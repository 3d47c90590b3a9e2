/*
 * Builds short codes from a 16-character alphabet: today's day of the year plus a per-domain
 * shift, written in base 16 with least significant digit first, followed by five SecureRandom
 * characters. main prints sample shifts and codes.
 */
package ru.normevel.core.utils;

import java.security.SecureRandom;
import java.util.Calendar;

/**
 * Sms code generator
 * 
 */
public class SmsCodeGenerator {

	private static final char[] ALPHABET = { 
		'1', '2', '3', '4', '5', '6', '7', '8', '9',	// 0-8
		'd', 'f', 'h', 'j', 's', 'v', 'z'				// 9-15
	};
	private static final int ALPHABET_LENGHT = ALPHABET.length;
	private static final int MOD = ALPHABET_LENGHT * ALPHABET_LENGHT - 366;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * TEST ONLY
	 */
	public static void main(String aArgs[]) {
		String d1 = "videosite.example";
		int shift1 = getShift(d1);
		System.out.println(shift1);

		String d2 = "filesite.example";
		int shift2 = getShift(d2);
		System.out.println(shift2);

		String d3 = "shortlink.example";
		int shift3 = getShift(d3);
		System.out.println(shift3);

		System.out.println("ALPHABET_LENGHT=" + ALPHABET_LENGHT);
		for (int i = 0; i < 100; i++) {
			System.out.println(generateCode(i % 2 == 0 ? getShift(d1) : getShift(d2)));
		}

	}

	public static int getShift(String domain) {
		// ALPHABET_LENGHT is 16, so MOD is 256 - 366 = -110; Java's % takes the left operand's
		// sign, so a non-negative hash magnitude gives a shift of 0 to 109.
		return Math.abs(domain.hashCode()) % MOD;
	}
	
	public static String generateCode(int shift) {
		// сдвинутый день года в системе счисления алфавита + случайный хвост
		StringBuffer res = new StringBuffer();
		int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + shift;
		convertDec(day, res);
		generateRandom(5, res);
		return res.toString();
	}
	
	public static void generateRandom(int length, StringBuffer res) {
		for (int i = 0; i < length; i++) {
			res.append(ALPHABET[RANDOM.nextInt(ALPHABET_LENGHT)]);
		}
	}
	
	/**
	 * Digit value is the alphabet index, so 0 maps to '1'; 40 gives '9' (40 % 16 = 8) then '3' (40
	 * / 16 = 2), that is "93", and 0 appends nothing.
	 */
	public static void convertDec(int dec, StringBuffer res) {
		int rest = dec;
		while(rest != 0) {
			res.append(ALPHABET[rest % ALPHABET_LENGHT]);
			rest /= ALPHABET_LENGHT;
		}
	}
	
}
