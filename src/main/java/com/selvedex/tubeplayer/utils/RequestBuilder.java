/*
 * Builds search request URLs from the base in Constants.
 */
package com.selvedex.tubeplayer.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestBuilder {

	public static String getSearchVideoRequest(String text, int index) {
		try {
			// For example, "cat videos" with index 1 gives "&q=cat+videos&start-index=1".
			return Constants.SEARCH_VIDEO_URL + "&q=" + URLEncoder.encode(text, "utf8") + "&start-index=" + index;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if the utf8 encoding is unsupported, and then the text is appended
		// unencoded.
		return Constants.SEARCH_VIDEO_URL + "&q=" + text + "&start-index=" + index;
	}
}
