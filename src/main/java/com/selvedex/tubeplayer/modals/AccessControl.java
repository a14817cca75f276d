/*
 * Plain holder for one syndicate string, read and set through its accessors.
 */
package com.selvedex.tubeplayer.modals;

public class AccessControl {
	String syndicate;
	
	public String getSyndicate() {
		return syndicate;
	}
	public void setSyndicate(String pSyndicate) {
		syndicate = pSyndicate;
	}
	
}
