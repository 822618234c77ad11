package com.jaltatia.tpplc.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {

	public static boolean isValidLength(String password) {
		// Null, empty or longer than 32 characters fails.
		return password != null && password.length() > 0 && password.length() <= 32;
	}

	/**
	 * Whether the string is a single character accepted by the password character class.
	 */
	public static boolean isValidCharset(String password) {
		if (StringUtils.isEmpty(password)) {
			return false;
		}
		Pattern p = Pattern
				.compile("[A-Za-z0-9`~!@#$%^&*\\(\\)-=_+\\[\\]\\{\\};:'\"|/?.,<> ]");
		Matcher m = p.matcher(password);
		// matches() must cover the whole input, so only a one-character string can pass.
		return m.matches();
	}

	/**
	 * Whether the string is a single printable ASCII character in the range 0x21-0x7E.
	 */
	public static boolean isPrintable(String printableString) {
		if (StringUtils.isEmpty(printableString)) {
			return false;
		}
		Pattern p = Pattern
				.compile("[\\x21-\\x7E]");
		Matcher m = p.matcher(printableString);
		return m.matches();
	}

	/**
	 * Same check as {@link #isPrintable(String)}.
	 */
	public static boolean isAsciiPrintable(String asciiString) {
		return isPrintable(asciiString);
	}

	/**
	 * Whether the string, ignoring spaces and hyphens, consists only of ASCII letters.
	 */
	public static boolean isAlphaOnly(String text) {
		if (StringUtils.isEmpty(text)) {
			return false;
		}
		// Spaces and hyphens are removed first, so "a-b c" passes. "- " fails because nothing is
		// left after removal.
		String str = text.trim().replace(" ", "").replace("-", "");
		Pattern p = Pattern
				.compile("^[a-zA-Z]+$");
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * Whether the string is a single ASCII letter.
	 */
	public static boolean containsLetter(String string) {
		if (StringUtils.isEmpty(string)) {
			return false;
		}

		Pattern p = Pattern
				.compile("[a-zA-Z]");
		Matcher m = p.matcher(string);
		// A whole-string match, so "a1" fails.
		return m.matches();
	}

	/**
	 * Whether the string is a single digit.
	 */
	public static boolean containsDigit(String string) {
		if (StringUtils.isEmpty(string)) {
			return false;
		}

		Pattern p = Pattern
				.compile("[0-9]");
		Matcher m = p.matcher(string);
		return m.matches();
	}

	/**
	 * Whether the string is a single symbol(!"#$%&'()*+,-./:;<=>?@[\]^_`{|}~).
	 */
	public static boolean containsSymbol(String string) {
		if (StringUtils.isEmpty(string)) {
			return false;
		}
		Pattern p = Pattern
				.compile("[\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E]");
		Matcher m = p.matcher(string);
		return m.matches();
	}
}
