package com.selvedex.tubeplayer.interfaces;

/**
 * Receives either the JSON response text on success or an error message.
 */
public interface Callbacks {
	/**
	 * method called when response is success
	 * @param json - returned response in json format
	 */
	public void onResponse(String json);
	/**
	 * method called when error occured
	 * @param error - returned error message
	 */
    public void onError(String error);
}
