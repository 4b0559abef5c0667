/*
 * Sends HTTP requests to a path resolved against a base URL. It can open a response stream for a
 * query string, or post one file as multipart form data and read the reply as text. Each call
 * opens a fresh connection into the shared conn field, and close disconnects whichever connection
 * was opened last.
 */
package com.mirivia.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public final class HttpRequest implements AutoCloseable
{
	private URL baseUrl;
	private String path;
	private HashMap<String, String> headers;
	private boolean singleLine = true;
	private URLConnection conn = null;
	/**
	 * Reused across readAll calls; its size bounds each chunk read, not the length of the reply.
	 */
	private char[] buffer = new char[1024];

	public HttpRequest(final URL baseUrl, final String path, final HashMap<String, String> headers, final boolean singleLine)
	{
		this.baseUrl = baseUrl;
		this.path = path;
		this.headers = headers;
		this.singleLine = singleLine;
	}

	private String readFirstLine() throws IOException
	{
		String result = null;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())))
		{
			// ready() is checked once, so a reply whose bytes have not yet arrived yields null
			// instead of waiting.
			if (reader.ready())
				result = reader.readLine();
		}

		return result;
	}

	private String readAll() throws IOException
	{
		final StringBuilder result = new StringBuilder();
		int readLen = 0;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())))
		{
			while ((readLen = reader.read(buffer, 0, buffer.length)) >= 0)
				result.append(buffer, 0, readLen);
		}

		return result.toString();
	}

	private void applyHeaders()
	{
		if (headers != null)
			headers.forEach((n, v) -> conn.setRequestProperty(n, v));
	}

	public final InputStream openStream(final String query) throws IOException
	{
		// The query follows a literal '?' unchanged, so it must arrive already encoded, e.g. query
		// "id=5" gives path + "?id=5".
		conn = new URL(baseUrl, path + "?" + query).openConnection();
		conn.setUseCaches(false);
		applyHeaders();
		conn.connect();
		return conn.getInputStream();
	}

	public final String upload(byte[] data, final String fileName) throws IOException
	{
		conn = new URL(baseUrl, path).openConnection();
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		// The ***** boundary written below must match the one declared here; a null fileName sends
		// only the closing delimiter.
		conn.setRequestProperty("Content-type", "multipart/form-data;boundary=*****");
		conn.setRequestProperty("Connection", "Keep-Alive");
		applyHeaders();
		conn.connect();

		try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream()))
		{
			if (fileName != null)
			{
				dos.writeBytes("--*****\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n");
				dos.writeBytes("\r\n");
				dos.write(data, 0, data.length);
				dos.flush();
				dos.writeBytes("\r\n");
			}

			dos.writeBytes("\r\n");
			dos.writeBytes("--*****--\r\n");
		}

		// The reply is read only after the try block has closed the request body stream.
		return singleLine ? readFirstLine() : readAll();
	}

	@Override
	public final void close() throws IOException
	{
		if (conn != null)
			((HttpURLConnection)conn).disconnect();
	}
}
