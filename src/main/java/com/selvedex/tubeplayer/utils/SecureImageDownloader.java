/*
 * Universal Image Loader downloader that fetches network images through google-http-client. Before
 * fetching, it strips a trailing size suffix from the URL. A transport and request factory are
 * created lazily and shared statically by all instances. getStreamFromNetwork returns null on a
 * null URI, a non-success status or any exception.
 */
package com.selvedex.tubeplayer.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecureImageDownloader extends BaseImageDownloader {
	public static HttpTransport sHttpTransport;
	public static HttpRequestFactory sHttpRequestFactory;

	public static HttpRequest getHttpRequest(String ImageUrl) throws IOException {
		if (sHttpTransport == null) {
			sHttpTransport = AndroidHttp.newCompatibleTransport();
		}
		if (sHttpRequestFactory == null) {
			sHttpRequestFactory = sHttpTransport.createRequestFactory();
		}
		return sHttpRequestFactory.buildGetRequest(new GenericUrl(ImageUrl));
	}

	/**
	 * Matches a size suffix only at the very end, such as "_120x90" or "_120_90".
	 */
	protected static final Pattern SIZE_PATTERN = Pattern.compile("(_[0-9]+(_|x)[0-9]+)$", Pattern.CASE_INSENSITIVE);

	/**
	 * Cuts input at the last occurrence of what and replaces it in the tail only; replaceFirst
	 * treats what as a regex.
	 */
	private static String replaceLast(String input, String what, String replacement) {
		final int lastPoint = input.lastIndexOf(what);
		if (lastPoint >= 0) {
			String tail = input.substring(lastPoint).replaceFirst(what, replacement);
			input = input.substring(0, lastPoint) + tail;
		}
		return input;
	}

	/**
	 * For example, "pic_120x90" gives "pic". With no match, last stays "", lastIndexOf returns the
	 * length, and the URL comes back unchanged.
	 */
	static String stripSizeOffUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			Matcher m = SIZE_PATTERN.matcher(url);
			String last = "";
			while (m.find()) {
				last = m.group(1);
			}
			url = replaceLast(url, last, "");
		}

		return url;
	}

	public SecureImageDownloader(Context context) {
		super(context);
	}

	public SecureImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
		return super.getStreamFromContent(imageUri, extra);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		if (imageUri != null) {
			String url = stripSizeOffUrl(imageUri);
			HttpRequest hr = SecureImageDownloader.getHttpRequest(url);
			// The timeouts come from the base class fields set by the constructors.
			hr.setConnectTimeout(connectTimeout);
			hr.setReadTimeout(readTimeout);
			try {
				HttpResponse httpres = hr.execute();
				if (httpres != null && httpres.isSuccessStatusCode()) {

					return new FlushedInputStream(httpres.getContent());

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
