/*
 * Static helpers for the recovery app: image sampling, duration and name formatting, content keys
 * for files, message dialogs, order numbers, and the WeChat Pay side of payment. randomNonce and
 * generateOrderNo make request fields, signParams signs a parameter map, httpPost sends a body and
 * returns the raw reply, and parseXml turns a flat XML reply into a map. Nothing is kept between
 * calls apart from the constants.
 */
package com.evvivik.v2015;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.util.Xml;

import app.logging.RateHelper;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class CommonUtils {

	/** The WeChat Pay merchant's API key; a placeholder like the app ids. */
	static final String WX_API_KEY = "YOUR_WX_API_KEY";

	/** The price level used when no other is given; 1 or less would make recovery free. */
	static final int DEFAULT_PAY_SLOT = 4;

	/** Bytes read from the start of a file for its content key. */
	static final int HASH_BYTES = 64 * 1024;

	/**
	 * The largest power of two that still leaves size / sample at least target.
	 */
	public static int sampleSize(int size, int target) {
		// Example: size 1000, target 300 tries 1000/2 = 500 (kept, sample 2), then 1000/4 = 250
		// (below 300, stop), returning 2.
		int sample = 1;
		// The target > 0 test ends the loop for a zero or negative target, which every quotient
		// would otherwise satisfy, so such a target returns 1.
		while (target > 0 && size / (sample * 2) >= target) {
			sample *= 2;
		}
		return sample;
	}

	/** e.g. 65000 gives "1:05", 3725000 gives "1:02:05". */
	public static String formatDuration(int ms) {
		// Milliseconds are truncated, so 65999 also shows as 1:05; minutes wrap at 60 because
		// hours take the rest.
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format("%d:%02d", minutes, seconds % 60);
	}

	/** The part of the file name after its last dot, or "" when it has none. */
	public static String fileExtension(String path) {
		// Only the last path segment is searched, so a dot in a directory name such as a.b/c gives
		// ""; with no slash lastIndexOf returns -1 and the whole string is used.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// "x.tar.gz" gives "gz", and a name ending in a dot gives "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static int hashOf(byte[] data, int offset, int len) {
		int hash = 1;
		for (int i = offset; i < offset + len; i++) {
			// The same polynomial as Arrays.hashCode over the range, with signed byte values and
			// silent int overflow; for {1, 2} it is 31 * (31 * 1 + 1) + 2 = 994.
			hash = 31 * hash + data[i];
		}
		return hash;
	}

	/**
	 * A key of the file's content: its first bytes and its length, so copies of one file under
	 * other names give the same key.
	 */
	public static int hashOf(String path) throws IOException {
		byte[] buffer = new byte[HASH_BYTES];
		int count = 0;
		try (FileInputStream in = new FileInputStream(path)) {
			int n;
			// read may return fewer bytes than asked, so this loops until the buffer is full or
			// the stream ends with -1; a file under 64 KiB is hashed over just its own bytes.
			while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) > 0) {
				count += n;
			}
			// Mixing in the size separates files that share their first 64 KiB but differ in
			// length; the size is truncated to int, and files equal in both still get one key.
			return 31 * hashOf(buffer, 0, count) + (int) in.getChannel().size();
		}
	}

	public static void showMessage(Activity activity, int messageId) {
		showMessage(activity, activity.getString(messageId), null, null);
	}

	public static void showMessage(Activity activity, int messageId, Runnable onOk) {
		showMessage(activity, activity.getString(messageId), null, onOk);
	}

	public static void showMessage(Activity activity, String message) {
		showMessage(activity, message, null, null);
	}

	public static void showMessage(Activity activity, String message, String title) {
		showMessage(activity, message, title, null);
	}

	/**
	 * A dialog with the message and an OK button that runs onOk; callable from any thread.
	 */
	static void showMessage(final Activity activity, final String message, final String title, final Runnable onOk) {
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise, so worker threads may call this directly.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(message);
				if (title != null) {
					builder.setTitle(title);
				}
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// onOk may be null; the button still closes the dialog, as any positive
						// button does.
						if (onOk != null) {
							onOk.run();
						}
					}
				});
				builder.show();
			}
		});
	}

	public static int getPaySlot(Context context) {
		return DEFAULT_PAY_SLOT;
	}

	/** Sets the log level: 3 in a debuggable build, else 0. */
	public static void initLogLevel(Activity activity) {
		// FLAG_DEBUGGABLE follows the build's debuggable setting, so release builds log at level
		// 0.
		boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		RateHelper.logLevel = debuggable ? 3 : 0;
	}

	/** The type, the time in milliseconds and three random digits. */
	public static String generateOrderNo(int type) {
		// Example: type 2, a millisecond count T and the draw 7 give "2" + T + "007"; the random
		// part is always three digits, but a longer type makes the whole longer.
		return type + String.valueOf(System.currentTimeMillis()) + String.format("%03d", new Random().nextInt(1000));
	}

	public static String randomNonce() {
		String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		// 32 characters, each drawn uniformly from the 62 digits and letters.
		for (int i = 0; i < 32; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * WeChat Pay's MD5 sign: the non-empty pairs but sign itself, sorted by name, as
	 * "a=1&b=2&key=API_KEY", hashed and written in upper-case hex.
	 */
	public static String signParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// A TreeMap copy orders keys by String.compareTo, so the caller's map order does not
		// matter and that map is left unchanged.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			// Null or empty values and the sign entry are left out, so signing a map that already
			// carries its sign gives the same result.
			if (e.getValue() != null && e.getValue().length() > 0 && !e.getKey().equals("sign")) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		// The key follows the '&' left by the last pair: {b=2, a=1, sign=X} becomes "a=1&b=2&key="
		// plus WX_API_KEY.
		sb.append("key=").append(WX_API_KEY);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02X writes a negative byte as its unsigned value, so each of the 16 digest
				// bytes becomes exactly two upper-case digits, 32 in all.
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * POSTs body, whose chars are the request's bytes (ISO8859-1), and returns the response.
	 */
	public static byte[] httpPost(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Connecting and reading each give up after 15 seconds with a SocketTimeoutException,
			// an IOException passed to the caller.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			OutputStream out = connection.getOutputStream();
			// ISO8859-1 maps chars 0 to 255 one-to-one onto bytes, so a UTF-8 body must first be
			// turned into such chars by the caller.
			out.write(body.getBytes("ISO8859-1"));
			out.close();
			// An HTTP error status makes getInputStream throw IOException, so only successful
			// replies are returned.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				response.write(buffer, 0, n);
			}
			in.close();
			return response.toByteArray();
		} finally {
			// Disconnecting in finally releases the connection whether the exchange succeeded or
			// threw.
			connection.disconnect();
		}
	}

	/** The text of each child of the root element, by its name. */
	public static Map<String, String> parseXml(String xml) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Depth 2 is a direct child of the root, so "<xml><a>1</a><b>2</b></xml>" gives {a=1,
			// b=2}; the root's own text and deeper elements are not collected.
			if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
				// nextText leaves the parser on the child's end tag, which next() then steps past;
				// a repeated name keeps its last text, and a child holding elements makes nextText
				// throw.
				map.put(parser.getName(), parser.nextText());
			}
		}
		return map;
	}
}
