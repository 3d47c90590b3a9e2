/*
 * Checks SmsCodeGenerator: the shape of main's output, the day-of-year prefix written in a
 * 16-letter alphabet, and that the random tail can draw every letter.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

import ru.normevel.core.SystemOutCapture;

class SmsCodeGeneratorTest {

	@Test
	void mainPrintsShiftsAndCodes() throws Exception {
		String[] lines = SystemOutCapture.capture(() -> SmsCodeGenerator.main(new String[0])).split("\n");
		assertEquals(104, lines.length);
		assertEquals(String.valueOf(SmsCodeGenerator.getShift("videosite.example")), lines[0]);
		assertEquals("ALPHABET_LENGHT=16", lines[3]);
		StringBuffer day = new StringBuffer();
		SmsCodeGenerator.convertDec(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + SmsCodeGenerator.getShift("videosite.example"), day);
		// lines[4] must be today's day of year plus the shift, written by convertDec, followed by
		// five alphabet letters.
		assertTrue(lines[4].matches(day + "[1-9dfhjsvz]{5}"), lines[4]);
	}

	@Test
	void dayIsWrittenLowDigitFirstInTheAlphabet() {
		StringBuffer sb = new StringBuffer();
		// 159 is 9·16 + 15. Digit 15 maps to the last letter, z, and digit 9 to d, and the low
		// digit is written first, giving "zd".
		SmsCodeGenerator.convertDec(16 * 9 + 15, sb);
		assertEquals("zd", sb.toString());
	}

	@Test
	void randomTailUsesEveryLetterIncludingZ() {
		StringBuffer sb = new StringBuffer();
		// 3000 draws make it unlikely that any of the 16 letters is missed, so a pick range that
		// leaves out the last letter would show.
		SmsCodeGenerator.generateRandom(3000, sb);
		for (char c : "123456789dfhjsvz".toCharArray()) {
			assertTrue(sb.indexOf(String.valueOf(c)) >= 0, "never picked " + c);
		}
	}
}
