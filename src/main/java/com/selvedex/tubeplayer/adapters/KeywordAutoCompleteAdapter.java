/*
 * Turns text typed into an auto-complete field into keyword suggestions fetched over HTTP.
 * Filtering calls autocomplete on the filter's worker thread. autocomplete encodes the text into a
 * query URL, reads the whole response as one string and parses it with KeywordParsingHandler
 * through SAXHelper. publishResults then installs the resulting list on the UI thread. getCount
 * and getItem read resultList instead of the base ArrayAdapter storage, so the view sees the list
 * from the last filtering.
 */
package com.selvedex.tubeplayer.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.selvedex.tubeplayer.parsing.KeywordParsingHandler;
import com.selvedex.tubeplayer.parsing.SAXHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class KeywordAutoCompleteAdapter extends ArrayAdapter<String> implements
		Filterable {

	private static final String tag = "ExampleApp";
	private static final String SUGGESTION_API_BASE = "http://suggestqueries.google.com/complete/search?ds=yt&output=toolbar&hl=en-US";

	/**
	 * Starts empty, so getCount is zero before any filtering; publishResults replaces the
	 * reference and never edits the list in place.
	 */
	private ArrayList<String> resultList = new ArrayList<String>();

	public KeywordAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public KeywordAutoCompleteAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		// Valid indexes run from zero to getCount minus one; any other index makes the list throw.
		return resultList.get(index);
	}

	@Override
	public Filter getFilter() {
		// Android's Filter runs performFiltering on a background thread and publishResults on the
		// UI thread, so the network call stays off the UI thread.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				Log.d(tag, "performFIlter");
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					// publishResults puts this list in place of the one the adapter reports, on the
					// UI thread. A null constraint keeps the previous list and reports zero results.
					ArrayList<String> suggestions = autocomplete(constraint.toString());

					filterResults.values = suggestions;
					filterResults.count = suggestions.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				Log.d(tag, "publishResults");
				if (results != null && results.values != null)
					resultList = (ArrayList<String>) results.values;
				// With zero results the adapter reports invalidated data instead of a change, so
				// observers are told the data is no longer valid.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	private ArrayList<String> autocomplete(String input) {

		Log.d(tag, "autocomplete");
		// Empty rather than null so the adapter stays usable when the request fails
		ArrayList<String> resultList = new ArrayList<String>();

		HttpURLConnection conn = null;
		StringBuilder xmlResults = new StringBuilder();
		try {
			// The text is URL-encoded as UTF-8, so typing "cat videos" adds "&q=cat+videos" to the
			// base query.
			String encodedQuery = "&q=" + URLEncoder.encode(input, "utf8");
			URL url = new URL(SUGGESTION_API_BASE + encodedQuery);
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			// read returns -1 at the end of the stream; only the count actually read is appended,
			// so a short last read adds no stale characters.
			while ((read = in.read(buff)) != -1) {
				xmlResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Log.e(tag, "Error processing suggestion API URL", e);
			return resultList;
		} catch (IOException e) {
			Log.e(tag, "Error connecting to suggestion API", e);
			return resultList;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Parsing starts only once the whole body is in memory; if it throws, the empty list
		// created above is returned.
		KeywordParsingHandler handler = new KeywordParsingHandler();
		try {
			SAXHelper.parse(xmlResults.toString().getBytes(), handler);
			resultList = handler.getResults();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultList;
	}
}
