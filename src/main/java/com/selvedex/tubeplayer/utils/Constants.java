/*
 * Holds the search feed base URL that RequestBuilder extends with query parameters, plus the API
 * key string.
 */
package com.selvedex.tubeplayer.utils;

public class Constants {
	public static final String SEARCH_VIDEO_URL = "http://gdata.youtube.com/feeds/api/videos?orderby=relevance&v=2&alt=jsonc";
	public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";// Google
																												// APIKEY.
}
