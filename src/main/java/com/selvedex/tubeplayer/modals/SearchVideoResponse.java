package com.selvedex.tubeplayer.modals;

import java.util.ArrayList;

/**
 * One page of the search feed: the reported total and this page's videos.
 */
public class SearchVideoResponse {
	int totalItems;
	ArrayList<Video> items;

	public int getTotalItems() {
		return totalItems;
	}
	public ArrayList<Video> getItems() {
		return items;
	}

}
