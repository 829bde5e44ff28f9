package veldavik;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Calls a web service with an HTTP GET request.
 */
public class HttpServiceCaller {

	/**
	 * Returns the body of the answer, its lines joined with '\n', or null when the call fails.
	 */
	public String executeGetRequest(String url) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
			StringBuffer buf = new StringBuffer();
			String line;
			while ((line = in.readLine()) != null) {
				if (buf.length() > 0) {
					buf.append('\n');
				}
				buf.append(line);
			}
			in.close();
			return buf.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
