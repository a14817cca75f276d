/*
 * Holds one saved search keyword together with its last-updated time as text, as
 * SQLUtils.getSearchKeywords fills it from the search table.
 */
package com.selvedex.tubeplayer.modals;

public class Keywords {
	String keyword;
	String last_updated;
	
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String pKeyword) {
		keyword = pKeyword;
	}
	public String getLast_updated() {
		return last_updated;
	}
	public void setLast_updated(String pLast_updated) {
		last_updated = pLast_updated;
	}
	
}
