package io.selrerix.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the SDK's servers.
 */
public final class HttpReporter {
	static final int TIMEOUT_MS = 10000;

	private HttpReporter() {
	}

	/**
	 * Sends the text over a TCP socket, ends its side, and returns all the server answers.
	 */
	public static String sendSocketRequest(String ip, int port, String msg) throws IOException {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
			s.setSoTimeout(TIMEOUT_MS);
			s.getOutputStream().write(msg.getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			return readAll(s.getInputStream());
		}
	}

	/**
	 * POSTs the JSON text to the URL and returns the answer's body; gzip asks for a compressed
	 * answer.
	 */
	public static String doPostJson(Context context, String url, String json, boolean gzip) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (gzip)
				c.setRequestProperty("Accept-Encoding", "gzip");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			InputStream in = c.getInputStream();
			if ("gzip".equals(c.getContentEncoding()))
				in = new java.util.zip.GZIPInputStream(in);
			return readAll(in);
		} finally {
			c.disconnect();
		}
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
