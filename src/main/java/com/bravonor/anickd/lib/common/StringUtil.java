/*
 * Static helpers for strings, bytes and files that keep no shared state, so they can be called in
 * any order. The hex helpers form one chain: ASCII2UnicodeHexString calls ASCII2HexString, which
 * calls byteToHex for each UTF-8 byte. dump builds its banner and padding with repeatChar. The
 * public fillMessageVariables passes the "${" marker to a private overload that calls back into it
 * to resolve nested placeholders. Several methods catch failures and return null, a partial result
 * or the input unchanged instead of throwing.
 */
package com.bravonor.anickd.lib.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class StringUtil {
	/**
	 * A null array gives an empty array, and optString turns null or missing entries into "".
	 */
	public static String[] toStringArray(JSONArray array) {
		if (array == null)
			return new String[0];
		String[] arr = new String[array.length()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = array.optString(i);
		}
		return arr;
	}

	/**
	 * Polynomial hash with multiplier 31 and a fixed seed; overflow wraps silently, an empty
	 * string returns the seed, and a null string throws.
	 */
	public static long hash(String string) {
		long h = 1125899906842597L;
		int len = string.length();

		for (int i = 0; i < len; i++) {
			h = 31 * h + string.charAt(i);
		}
		return h;
	}

	/**
	 * Each char is split into its high and low bytes and then joined again, so every output char
	 * has the same 16-bit value as its input char; the string is rebuilt one char at a time.
	 */
	public static String ASCII2Unicode(String txt) {
		int c;
		byte hi, lo;
		String buff = new String();
		for (int i = 0; i < txt.length(); i++) {
			hi = (byte) (txt.charAt(i) >>> 8);
			lo = (byte) (txt.charAt(i) & 0xff);
			c = (hi & 0xff) << 8 | (lo & 0xff);
			buff = String.format("%s%c", buff, c);
		}
		return buff;
	}

	/**
	 * Characters below 161 are copied as they are. Others become their UTF-8 bytes as "%XX"
	 * groups, e.g. U+00E9 becomes "%C3%A9" and U+20AC becomes "%E2%82%AC".
	 */
	public static String ASCII2UnicodeHexString(String txt) {
		String buff = new String();
		int code;
		for (int i = 0; i < txt.length(); i++) {
			code = txt.charAt(i);
			if (161 <= code) {
				// Encodes just this one char, so its UTF-8 bytes are grouped together.
				String cstr = ASCII2HexString(txt.substring(i, i + 1));
				// Puts "%" before each pair of hex digits, e.g. "C3A9" becomes "%C3%A9".
				cstr = cstr.replaceAll("(..)", "%$1");
				buff = String.format("%s%s", buff, cstr);
			} else {
				buff = String.format("%s%c", buff, txt.charAt(i));
			}
		}
		return buff;
	}

	public static String byteToHex(byte b) {
		// Returns hex String representation of byte b
		// Masking after the shift drops sign extension, so (byte) 0xAF gives "AF" in upper case.
		return String.format("%01X%01X", (b >> 4) & 0x0f, b & 0x0f);
	}

	/**
	 * Returns upper-case hex of the UTF-8 bytes, e.g. "A" gives "41"; if encoding fails, the hex
	 * gathered so far is kept.
	 */
	public static String ASCII2HexString(String str) {
		String ret = new String();
		try {
			byte[] bytes = str.getBytes("UTF8");
			for (int i = 0; i < bytes.length; i++) {
				ret += byteToHex(bytes[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The four replacements run in this order on the finished hex text, each over every
		// occurrence.
		ret = ret.replaceAll("253236", "26");
		ret = ret.replaceAll("253246", "2F");
		ret = ret.replaceAll("253346", "3F");
		ret = ret.replaceAll("253344", "3D");
		return (ret);
	}

	/**
	 * Returns one plus the number of '\n' characters, and '\r' characters add nothing; an empty
	 * buffer gives 1, and "a\r\nb" gives 2.
	 */
	public static int lineCount(StringBuffer buff) {
		int pos = 0;
		int line = 1;

		while (pos < buff.toString().length()) {
			try {
				if (buff.toString().charAt(pos) == '\r') {
					if (buff.toString().charAt(pos) == '\n') {
						line++;
						pos += 1;
					}
				} else if (buff.toString().charAt(pos) == '\n') {
					line++;
				}
			} catch (StringIndexOutOfBoundsException e) {

			}
			pos++;
		}
		return line;
	}

	/**
	 * Each line read is followed by the platform line separator, including the last one, so the
	 * original line endings are normalised. Failures are rethrown to the caller.
	 */
	public static String getFileContent(String filename) throws Exception {
		String content = "";
		try {
			StringBuilder text = new StringBuilder();
			String NL = System.getProperty("line.separator");
			Scanner scanner = new Scanner(new File(filename), "UTF-8");
			try {
				while (scanner.hasNextLine()) {
					text.append(scanner.nextLine() + NL);
				}
			} finally {
				scanner.close();
			}
			content = text.toString();
		} catch (Exception e) {
			throw e;
		}
		return content;
	}

	/**
	 * String.matches needs the whole line to match. Each kept line ends with "\r\n", and any
	 * exception inside the try gives null.
	 */
	public static String grep(String input, String regexp) {
		StringBuffer buff = new StringBuffer();

		try {
			BufferedReader reader = new BufferedReader(new StringReader(input));

			try {
				for (String str; (str = reader.readLine()) != null;) {
					if (str.matches(regexp)) {
						buff.append(str).append("\r\n");
					}
				}

			} catch (IOException e) {
				throw e;
			}

		} catch (Exception e) {
			return null;
		}

		return buff.toString();
	}

	/**
	 * Same as grep, but keeps the lines that do not fully match.
	 */
	public static String vgrep(String input, String regexp) {
		StringBuffer buff = new StringBuffer();

		try {
			BufferedReader reader = new BufferedReader(new StringReader(input));

			try {
				for (String str; (str = reader.readLine()) != null;) {
					if (!str.matches(regexp)) {
						buff.append(str).append("\r\n");
					}
				}

			} catch (IOException e) {
				throw e;
			}

		} catch (Exception e) {
			return null;
		}

		return buff.toString();
	}

	/**
	 * Searches each line case-insensitively for the first match anywhere in it and adds groups
	 * 1..n of that match in order. E.g. "(\\w+)=(\\d+)" on "A=1 b=2" adds "A" and "1". A group
	 * that did not take part adds null.
	 */
	public static String[] doInlineScanner(String input, String patternStr) {
		List list = new ArrayList();
		try {
			BufferedReader reader = new BufferedReader(new StringReader(input));
			try {
				for (String line; (line = reader.readLine()) != null;) {
					MatchResult result;
					Scanner s = new Scanner(line);
					Pattern pattern = Pattern.compile(patternStr,
							Pattern.CASE_INSENSITIVE);
					s.findInLine(pattern);

					try {
						// match() throws IllegalStateException when findInLine found nothing, so
						// lines without a match add nothing.
						result = s.match();

						for (int i = 1; i <= result.groupCount(); i++) {
							list.add(result.group(i));
						}
					} catch (IllegalStateException e) {
					}

					s.close();
				}
			} catch (IOException e) {
				throw e;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * Unlike doInlineScanner, the whole input must match. Each capture group is printed and
	 * collected, and no match gives an empty array.
	 */
	public static String[] doScanner(String input, String patternStr) {

		List<String> groups = new ArrayList<String>();
		Pattern p = Pattern.compile(patternStr);
		Matcher m = p.matcher(input);

		if (m.matches()) {
			for (int i = 0; i < m.groupCount(); i++) {
				System.out.println(String.format("Match %d: %s", i,
						m.group(i + 1)));
				groups.add(m.group(i + 1));
			}
		}

		return groups.toArray(new String[0]);
	}

	/**
	 * Hashes the file in 8192-byte blocks. Any failure, including the RuntimeExceptions thrown
	 * below, is caught by the outer catch, so the method returns null instead of throwing.
	 */
	public static String getMd5Sum(String filename) {
		String md5sum = null;

		try {

			MessageDigest digest = MessageDigest.getInstance("MD5");

			File f = new File(filename);

			InputStream is = new FileInputStream(f);

			byte[] buffer = new byte[8192];
			int read = 0;
			try {
				while ((read = is.read(buffer)) > 0) {
					digest.update(buffer, 0, read);
				}
				byte[] bytes = digest.digest();

				BigInteger bigInt = new BigInteger(1, bytes);
				// Padded to 32 digits, as BigInteger drops leading zeros.
				md5sum = String.format("%032x", bigInt);

			} catch (IOException e) {
				throw new RuntimeException(
						"Unable to process file for MD5", e);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					throw new RuntimeException(
							"Unable to close input stream for MD5 calculation",
							e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return md5sum;
	}

	/**
	 * True when both are null or both are equal; one null and one not gives false.
	 */
	public static boolean compare(String a, String b) {
		return (a == null && b == null) || (a != null && a.equals(b))
				|| (b != null && b.equals(a));
	}

	/**
	 * Zero or a negative count gives "".
	 */
	public static String repeatChar(char c, int n) {
		if (n < 0)
			return "";
		char[] chars = new char[n];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	/**
	 * Uses the default charset's bytes. Rows hold 16 bytes with an extra gap after the eighth; 16
	 * × "XX " plus the two-space gap is 50 columns, so a shorter last row is padded with dots to
	 * line up the text column.
	 */
	public static void dump(String input) {
		byte[] b = input.getBytes();
		StringBuffer buffer = new StringBuffer();
		StringBuffer hex = new StringBuffer();
		StringBuffer ascii = new StringBuffer();

		buffer.append(repeatChar('*', 42)).append(" /Dump ")
				.append(repeatChar('*', 42)).append('\n');
		int i = 0;
		for (byte element : b) {

			if (i % 16 == 0) {
				hex.setLength(0);
				ascii.setLength(0);
			}

			hex.append(String.format("%02X ", element));

			// Bytes are signed, so only 33..127 print as themselves, and values of 0x80 and up,
			// being negative, show as '.'.
			ascii.append(String.format("%c ",
					(element > 32 && element < 151) ? element : '.'));

			if ((i + 1) % 8 == 0 && (i + 1) % 16 > 0) {
				hex.append("  ");
				ascii.append("  ");
			}

			if ((i + 1) % 16 == 0 || i + 1 == b.length) {
				buffer.append(hex);
				buffer.append(repeatChar('.', 50 - hex.length()));
				buffer.append("\t");
				buffer.append(ascii).append('\n');
			}

			i++;
		}

		buffer.append(repeatChar('*', 42)).append(" /End  ")
				.append(repeatChar('*', 42)).append('\n');

		System.out.println(buffer);

	}

	/**
	 * Reads four bytes big-endian from offset, so offset + 4 must not exceed the array length;
	 * {0x00,0x00,0x01,0x02} gives 258.
	 */
	public static int byteArrayToInt(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}

	public static String byteToStr(byte byte_arr[]) {
		StringBuffer internal_buffer = new StringBuffer();
		int index = 0;
		for (index = 0; index < byte_arr.length - 1; index++) {
			internal_buffer.append(String.valueOf(byte_arr[index]) + ".");
		}
		internal_buffer.append(String.valueOf(byte_arr[index]));
		return internal_buffer.toString();

	}

	/**
	 * Placeholder markers; toString returns the marker text that the search code looks for.
	 */
	public static enum ANNOTATE {
		GENERAL_ANNOTATE_START(0, "${"), SQL_ANNOTATE_START(1, "$SQL{"), GENERAL_ANNOTATE_END(
				2, "}");
		int id;
		String sym;

		private ANNOTATE(int id, String sym) {
			this.id = id;
			this.sym = sym;
		}

		public String toString() {
			return this.sym;
		}

		public int getId() {
			return this.id;
		}
	}

	/**
	 * Copies text up to each start marker, then takes the placeholder up to the first '}' after
	 * it. The key is the first run of word characters or dots, trimmed. E.g. {name→Bob} and "Hi
	 * ${name}!" gives "Hi Bob!". A start marker with no later '}' makes epos -1, the substring
	 * throws, and the catch returns the message unchanged.
	 */
	private static String fillMessageVariables(Map<String, String> map,
			String message, ANNOTATE annotate) {
		String buff = "";
		String key;
		String value;

		if (message == null)
			return (message);
		if (message.indexOf(annotate.toString()) < 0)
			return (message);
		try {
			int spos;
			int epos;

			int pos = 0;
			int len = message.length();

			while (pos < len) {
				if (message.indexOf(annotate.toString(), pos) >= 0) {
					spos = message.indexOf(annotate.toString(), pos);
					epos = message.indexOf(ANNOTATE.GENERAL_ANNOTATE_END
							.toString(), spos);

				} else {
					break;
				}

				buff += message.substring(pos, spos);

				String placeholder = message
						.substring(spos, epos
								+ ((ANNOTATE.GENERAL_ANNOTATE_END.toString())
										.length()));

				Scanner sc = new Scanner(placeholder);
				try {
					sc.findInLine("(\\s*[\\w\\.]+\\s*)");
					key = sc.match().group(1).trim();
					value = map.get(key);
					if (value != null) {
						buff += value;
					} else {
						// unknown key: keep the placeholder, but still resolve nested ones
						if (placeholder.indexOf(annotate.toString(), annotate
								.toString().length()) >= 0) {
							// Only the text after the leading marker is resolved again, which
							// always uses "${" whatever marker this call had.
							placeholder = annotate.toString() + fillMessageVariables(map, placeholder.substring(annotate.toString().length()));
						}
						buff += placeholder;
					}

				} catch (IllegalStateException e) {
					buff += placeholder;
				} finally {
					sc.close();
				}

				// Moves one past the '}', so the next search starts after this placeholder.
				pos = epos + 1;

			}
			buff += message.substring(pos);

		} catch (Exception e) {
			e.printStackTrace();
			buff = message;
		}

		return (buff);
	}

	public static String fillMessageVariables(Map<String, String> map,
			String message) {
		return (fillMessageVariables(map, message,
				ANNOTATE.GENERAL_ANNOTATE_START));
	}

	/**
	 * Counts start markers and returns the position of the '}' that balances them, or the length
	 * if none does. "${a${b}}" from 0 counts two opens, then drops to 1 at index 6 and 0 at index
	 * 7, so it returns 7.
	 */
	private static int findEndTagPosition(String msg, ANNOTATE annotate, int pos) {
		int open_count = 0;

		int len = msg.length();
		String rest;
		while (pos < len) {
			try {
				rest = msg.substring(pos);

				if (rest.startsWith(annotate.toString())) {
					open_count++;
				} else if (rest.startsWith(ANNOTATE.GENERAL_ANNOTATE_END
						.toString())) {
					if (--open_count <= 0)
						break;
				}
				pos++;

			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		return (pos);
	}

	/**
	 * Splits on d, but text inside encap quotes is kept whole. d and encap match only as single
	 * characters. `a,"b,c",d` gives [a, b,c, d]. An encap character after any other character of
	 * the word, even a space, is kept as text. Tokens are trimmed and empty ones are dropped.
	 */
	public static List splitText(String s, String d, String encap) {
		List<String> list = new ArrayList();

		boolean isEncapOpen = false;
		boolean isWordStarted = false;

		StringBuilder word = new StringBuilder();

		// 0: part of a word, 1: end of a word, 2: opening encapsulation
		int type;
		for (int i = 0; i < s.length(); i++) {
			String part = s.substring(i, i + 1);

			type = 0;
			if (part.equals(encap)) {
				if (isEncapOpen || isWordStarted) {
					if (isEncapOpen) {
						type = 1;
					}
				} else {
					type = 2;
				}
			} else if (part.equals(d)) {
				if (!isEncapOpen) {
					type = 1;
				}
			}

			switch (type) {
			case 0:
				word.append(part);
				isWordStarted = true;
				break;

			case 2:
				isEncapOpen = true;
				break;

			case 1:
				if (!word.toString().trim().isEmpty()) {
					list.add(word.toString().trim());
				}

				word = new StringBuilder();
				isWordStarted = false;
				isEncapOpen = false;
			}
		}

		// Adds the last word, which has no delimiter after it.
		if (!word.toString().trim().isEmpty()) {
			list.add(word.toString().trim());
		}

		return list;

	}
}
