/*
 * Keeps a table of up to 16 HTTPS connections and hands callers integer handles for opening a
 * request, reading its body, querying its status and closing it. jGAPI_URLinit must run first,
 * because it fills slots 1 to 16 with empty holders that the other methods dereference.
 * jGAPI_URLopenHTTPS sends the request, waits for the response code, and stores the connection and
 * a buffered body stream in the first slot whose con is null. A handle of 0 means failure, and
 * nConnections counts the occupied slots.
 */
package com.cs;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class OSHTTP {
	private final static int MAX_CONNECTIONS = 16;

	private static int nConnections = 0;

	/**
	 * Sized MAX_CONNECTIONS + 1 so that handles 1 to 16 index the array directly; slot 0 is never
	 * filled because 0 is the failure value.
	 */
	private static OSHTTP[] connections = new OSHTTP[MAX_CONNECTIONS + 1];

	public static String USER_AGENT = "cs";

	public HttpsURLConnection con = null;

	public InputStream is = null;

	public static void jGAPI_URLinit(String user) {
		USER_AGENT = user;

		for(int x=1; x<=MAX_CONNECTIONS; x++) {
			connections[x] = new OSHTTP();
		}
	}

	public static int jGAPI_URLopenHTTPS( String url, String params) {
		HttpsURLConnection con = null;
		try {
			// Once 16 handles are open, new requests fail with 0 until jGAPI_URLcloseHTTPS frees a
			// slot.
			if(nConnections == MAX_CONNECTIONS) { return 0; }		// error - too many open connections

			URL obj = new URL(url);
			con = (HttpsURLConnection)obj.openConnection();

			// A non-null params string selects POST and is sent as the UTF-8 request body; null
			// selects GET; both carry the same two headers.
			if(params != null) {
				//add request header
				con.setRequestMethod("POST");
				con.setRequestProperty("User-Agent", USER_AGENT);
				con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

				// Send post request
				con.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.write(params.getBytes("UTF-8"));
				wr.flush();
				wr.close();
			}
			else {
				con.setRequestMethod("GET");
				con.setRequestProperty("User-Agent", USER_AGENT);
				con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			}

			int responseCode = con.getResponseCode();

			System.out.println("\nSending 'GET' request to URL : " + url);
			System.out.println("Response Code : " + responseCode);

			// HttpURLConnection.getInputStream throws for status codes of 400 and above, so such
			// responses end in the catch, which disconnects and returns 0.
			InputStream in = new BufferedInputStream(con.getInputStream());

			for(int x=1; x<=MAX_CONNECTIONS; x++) {			// find an empty connect[x] slot
				if(connections[x].con != null) { continue; }

				connections[x].con = con;
				connections[x].is = in;

				nConnections++;

				return x;
			}
		}
		catch(Exception e) { if(con != null) { con.disconnect(); } }

		// Reached after an exception, or when every slot is occupied.
		return 0;
	}

	public static void jGAPI_URLcloseHTTPS(int handle) {
		try {
			// Only a valid, occupied handle is closed, and the decrement lets jGAPI_URLopenHTTPS
			// reuse the slot.
			if(handle > 0 && handle <= MAX_CONNECTIONS && connections[handle].con != null) {
				connections[handle].con.disconnect();
				connections[handle].con = null;
				connections[handle].is = null;
				nConnections--;
			}
		}
		catch(Exception e) { }
	}

	public static int jGAPI_URLgetStatus(int handle) {
		try {
			if(handle > 0 && handle <= MAX_CONNECTIONS && connections[handle].con != null) {
				return connections[handle].con.getResponseCode();
			}
		}
		catch(Exception e) { }

		return 0;
	}

	public static int jGAPI_URLread(int handle, byte[] buffer, int maxSize) {
		int i = 0;

		if(handle > 0 && handle <= MAX_CONNECTIONS) {
			try {
				if(connections[handle].con != null) {
					// Returns the bytes read, which may be fewer than maxSize, or -1 at end of
					// stream; an invalid handle or an exception leaves 0.
					i = connections[handle].is.read(buffer, 0, maxSize);
				}
			}
			catch(Exception e) { }
		}
		return i;
	}
};
