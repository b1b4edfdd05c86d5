/*
 * Sends numbered commands to a community server and returns its reply as lines. init copies four
 * app properties into static fields and prebuilds a header. Each fetch then builds and escapes a
 * request, sends it by GET (the default) or POST, unescapes the reply and splits it on newlines.
 * All state is static and shared, so init must run before any fetch, and every send overwrites
 * status.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class ApiClient {

	/**
	 * Outcome of the last send: 0 if nothing was read, 512 once any byte arrived, and 256 if
	 * anything threw, even after bytes were read.
	 */
	public static int status = 0;

	/**
	 * Leads each request; setting it to null leaves both it and its separator out.
	 */
	public static String userId = "NEW";

	static String appId;

	static String carrierId;

	static String localeId;

	static String communityServer;

	static String requestHeader;

	static boolean useDirectConnection = true;

	public static void init() {
		configure(
				AppInfo.getAppProperty2("appId"),
				AppInfo.getAppProperty2("carrierId"),
				AppInfo.getAppProperty2("localeId"),
				AppInfo.getAppProperty2("communityServer"));
	}

	private static void configure(String appIdValue, String carrierIdValue,
			String localeIdValue, String communityServerValue) {
		appId = appIdValue;
		carrierId = carrierIdValue;
		localeId = localeIdValue;
		communityServer = communityServerValue;
		// %09 is a percent-encoded tab; escapeChars keeps '%' and digits as they are, so these
		// markers survive escaping.
		requestHeader = new StringBuffer().append(appId).append("%09")
				.append(carrierId).append("%09").append(localeId).toString();
	}

	public static String[] fetchLinesWith(short command, String extra) {
		return toLines(prepareRequest(command, new StringBuffer(extra)));
	}

	public static String[] fetchLines(short command) {
		return toLines(prepareRequest(command, null));
	}

	/**
	 * Builds command=<type><two digits>%09<userId>%0A<header>[%0A<extra>] by inserting each part
	 * at the front, so a passed buffer ends up as the tail. Command 0x0217 gives type m and low
	 * byte 23, so the prefix is command=m23. Only the low byte mod 100 is kept, so 0x017B (low
	 * byte 123) gives u23.
	 */
	private static StringBuffer buildRequest(short command, StringBuffer buffer) {
		boolean hasSeparator = true;
		if (buffer == null) {
			hasSeparator = false;
			buffer = new StringBuffer(17 + requestHeader.length());
		}
		// A high byte of 1, 2 or 3 maps to u, m or s; any other high byte is used as the character
		// itself.
		char type = (char) (command >> 8);
		if (command >> 8 == 1) {
			type = 'u';
		}
		if (command >> 8 == 2) {
			type = 'm';
		}
		if (command >> 8 == 3) {
			type = 's';
		}
		char ones = (char) (command & 0xff);
		ones = (char) (ones % 10);
		char tens = (char) (command & 0xff);
		tens = (char) ((tens - ones) / 10);
		tens = (char) (tens % 10);
		tens = (char) (tens + 48);
		ones = (char) (ones + 48);
		if (hasSeparator) {
			buffer.insert(0, "%0A");
		}
		buffer.insert(0, requestHeader);
		buffer.insert(0, "%0A");
		if (userId != null) {
			buffer.insert(0, userId);
			buffer.insert(0, "%09");
		}
		// Escaping runs before the command prefix is added so that '=' stays literal.
		escapeChars(buffer);
		buffer.insert(0, ones);
		buffer.insert(0, tens);
		buffer.insert(0, type);
		buffer.insert(0, "command=");
		return buffer;
	}

	private static StringBuffer prepareRequest(short command, StringBuffer buffer) {
		StringBuffer request = buildRequest(command, buffer);
		StringBuffer response = send(request);
		unescapeChars(response);
		return response;
	}

	/**
	 * Replaces every character other than letters, digits, '-' and '%' with
	 * '_', the digit count (2, 4 or 8), the hex digits written as 'a'..'p'
	 * and a closing '-'. Works from the end so inserted escapes are not
	 * scanned again.
	 */
	private static void escapeChars(StringBuffer buffer) {
		int i = 0;
		int l = buffer.length();
		int p;
		do {
			p = -1;
			for (i = 0; i < l; i++) {
				boolean escape = true;
				char ch = buffer.charAt(i);
				if (ch >= 'A' && ch <= 'Z') {
					escape = false;
				}
				if (ch >= 'a' && ch <= 'z') {
					escape = false;
				}
				if (ch >= '0' && ch <= '9') {
					escape = false;
				}
				if (ch == '-') {
					escape = false;
				}
				if (ch == '%') {
					escape = false;
				}
				if (escape) {
					p = i;
				}
			}
			if (p >= 0) {
				StringBuffer escaped = new StringBuffer();
				int ch = buffer.charAt(p);
				int hexDigits = 2;
				if (ch < 0 || ch > 0x7fff) {
					hexDigits = 8;
				} else if (ch > 127) {
					hexDigits = 4;
				}
				// Nibbles are taken lowest first, but each goes to the front, so they read highest
				// first: a space (0x20) becomes _2ca-.
				escaped.insert(0, '-');
				for (i = 0; i < hexDigits; i++) {
					escaped.insert(0, (char) (97 + (ch & 0xf)));
					ch >>= 4;
				}
				escaped.insert(0, (char) (48 + hexDigits));
				escaped.insert(0, '_');
				buffer.deleteCharAt(p);
				buffer.insert(p, escaped.toString());
				// Limiting the next scan to before p keeps the new escape's '_' from being escaped
				// again, which would never end.
				l = p;
			}
		} while (p >= 0);
	}

	/**
	 * Decodes the last valid escape first, then shrinks the scan to before it, until none remain.
	 * A '_' at the very end throws during the scan, which keeps the last match found so far. A
	 * short escape throws while decoding, which stops all further decoding and leaves the rest as
	 * it is.
	 */
	private static void unescapeChars(StringBuffer buffer) {
		int i = 0;
		int l = buffer.length();
		int p;
		do {
			p = -1;
			try {
				for (i = 0; i < l; i++) {
					if (buffer.charAt(i) == '_') {
						int hexDigits = buffer.charAt(i + 1) - 48;
						if (hexDigits == 2 || hexDigits == 4 || hexDigits == 8)
							p = i;
					}
				}
			} catch (Exception e) {
			}
			try {
				if (p >= 0) {
					int hexDigits = buffer.charAt(p + 1) - 48;
					if (hexDigits == 2 || hexDigits == 4 || hexDigits == 8) {
						int ch = 0;
						for (i = 0; i < hexDigits; i++) {
							ch = ch << 4 | buffer.charAt(p + 2 + i) - 97
									& 0xf;
						}
						// Removes '_', the count, the hex digits and the closing character, which
						// is never read.
						for (i = 0; i < 3 + hexDigits; i++) {
							buffer.deleteCharAt(p);
						}
						buffer.insert(p, (char) ch);
						l = p;
					}
				}
			} catch (Exception e) {
				p = -1;
			}
		} while (p >= 0);
	}

	/**
	 * POSTs the request as a form body (mode 3 is read-write). Each reply byte becomes one char,
	 * with no charset decoding.
	 */
	private static StringBuffer send(StringBuffer buffer) {
		if (useDirectConnection) {
			return sendDirect(buffer);
		}
		HttpConnection c = null;
		InputStream i = null;
		OutputStream o = null;
		StringBuffer result = new StringBuffer();
		status = 0;
		try {
			c = (HttpConnection) Connector.open(communityServer, 3);
			c.setRequestMethod("POST");
			c.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Confirguration/CLDC-1.0");
			c.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			o = c.openOutputStream();
			o.write(buffer.toString().getBytes());
			i = c.openDataInputStream();
			int next;
			while ((next = i.read()) != -1) {
				result.append((char) next);
				status = 512;
			}
		} catch (Throwable t) {
			status = 256;
		}
		try {
			if (i != null) {
				i.close();
			}
		} catch (Throwable t) {
		}
		try {
			if (o != null) {
				o.close();
			}
		} catch (Throwable t) {
		}
		try {
			if (c != null) {
				c.close();
			}
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Sends the request as a query string after communityServer, read-only and with timeouts
	 * requested. The prefix is inserted into the passed buffer, so the caller's buffer is changed.
	 */
	private static StringBuffer sendDirect(StringBuffer buffer) {
		status = 0;
		Connection conn = null;
		StringBuffer strbuff = new StringBuffer();
		InputStream iStrm = null;
		try {
			InputConnection iConn;

			buffer.insert(0, '?');
			buffer.insert(0, communityServer);

			iConn = (InputConnection) Connector.open(buffer.toString().trim(),
					Connector.READ, true);
			conn = iConn;
			iStrm = iConn.openInputStream();
			int c;
			while ((c = iStrm.read()) != -1) {
				strbuff.append((char) c);
				status = 512;
			}
		} catch (Throwable t) {
			status = 256;
		}
		try {
			if (iStrm != null) {
				iStrm.close();
			}
		} catch (Throwable t) {
		}
		try {
			if (conn != null)
				conn.close();
		} catch (Throwable t) {
		}
		return strbuff;
	}

	/**
	 * Returns null rather than an empty array when nothing was read, as after a failed send.
	 */
	private static String[] toLines(StringBuffer myBuff) {
		if (myBuff.length() == 0) {
			return null;
		}
		return splitTokens(myBuff, "\n");
	}

	public static String[] splitTabs(String s) {
		return splitOn(s, "\t");
	}

	private static String[] splitTokens(StringBuffer sb, String delim) {
		return splitOn(sb.toString(), delim);
	}

	/**
	 * Each char of delim is a separator, and empty tokens are dropped. So a, two tabs, then b
	 * gives two items, and a string of only separators gives an empty array.
	 */
	private static String[] splitOn(String s, String delim) {
		StringBuffer tok = new StringBuffer();
		Vector items = new Vector();
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (delim.indexOf(chars[i]) != -1) {
				if (tok.length() > 0) {
					items.addElement(tok.toString());
					tok.setLength(0);
				}
			} else {
				tok.append(chars[i]);
			}
		}
		if (tok.length() > 0) {
			items.addElement(tok.toString());
		}
		String[] result = new String[items.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) items.elementAt(i);
		}
		return result;
	}

}
