/*
 * Runs one HTTP call off the main thread with OkHttp and hands the body or an error text to a
 * Callbacks listener. doInBackground sends a GET to the first argument, or a form POST when a
 * second non-null argument is given. It sets isError on any failure path, and onPostExecute reads
 * that flag to pick onError or onResponse.
 */
package com.selvedex.tubeplayer.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.selvedex.tubeplayer.interfaces.Callbacks;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class AsyncWebServiceLoader extends AsyncTask<String, Void, String> {
	Callbacks callback;
	/**
	 * Written on the worker thread and read in onPostExecute on the main thread; AsyncTask runs
	 * those in that order.
	 */
	boolean isError = false;

	public Callbacks getCallback() {
		return callback;
	}

	/**
	 * Returns this so it can be chained, e.g. new
	 * AsyncWebServiceLoader().setCallback(cb).execute(url).
	 */
	public AsyncWebServiceLoader setCallback(Callbacks callback) {
		this.callback = callback;
		return this;
	}

	@Override
	protected String doInBackground(String... param) {
		try {
			String url = param[0];

			Log.d("URL=", "url=" + url);

			OkHttpClient client = new OkHttpClient();

			Request request;
			// execute(url, null) still yields a GET; only a non-null second argument is posted as
			// the form field bulk_data.
			if (param.length > 1 && param[1] != null) {

				String bulk_data = param[1];

				RequestBody formBody = new FormEncodingBuilder().add("bulk_data", bulk_data).build();

				request = new Request.Builder().url(url).post(formBody).build();
			} else {
				request = new Request.Builder().url(url).get().build();
			}

			Response response = client.newCall(request).execute();

			String jsonData = response.body().string();
			// An error status goes to onError as its status line, e.g. "503 Service Unavailable".
			if (!response.isSuccessful()) {
				isError = true;
				return response.code() + " " + response.message();
			}

			return jsonData;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			isError = true;
			return e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			isError = true;
			return e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
			return e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// With no callback set, the result is dropped.
		if (callback != null) {
			if (isError) {
				callback.onError(result);
			} else {
				callback.onResponse(result);
			}
		}
	}
}
