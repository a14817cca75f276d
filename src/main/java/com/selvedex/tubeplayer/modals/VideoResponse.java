/*
 * Wrapper that holds a single SearchVideoResponse under the field data.
 */
package com.selvedex.tubeplayer.modals;

public class VideoResponse {
	SearchVideoResponse data;

	public SearchVideoResponse getData() {
		return data;
	}

	public void setData(SearchVideoResponse pData) {
		data = pData;
	}
	
}
