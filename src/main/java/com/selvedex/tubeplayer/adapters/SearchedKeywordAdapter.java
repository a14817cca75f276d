/*
 * Shows a list of saved Keywords in a ListView, one text row per entry, keeping each row's
 * TextView in a ViewHolder stored as the row's tag so recycled rows skip the lookup.
 */
package com.selvedex.tubeplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvedex.tubeplayer.R;
import com.selvedex.tubeplayer.modals.Keywords;

import java.util.ArrayList;

public class SearchedKeywordAdapter extends BaseAdapter {
	ArrayList<Keywords> mKeywords;
	Context mContext;
	LayoutInflater mInflater;

	public SearchedKeywordAdapter(ArrayList<Keywords> mKeywords, Context mContext) {
		this.mKeywords = mKeywords;
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mKeywords.size();
	}

	@Override
	public Keywords getItem(int position) {
		return mKeywords.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.search_keyword_row, parent, false);
			mHolder = new ViewHolder();
			convertView.setTag(mHolder);
			// The inflated root itself is cast, so the row layout must be a single TextView.
			mHolder.mTextView = (TextView) convertView;
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Text is set on every call, new or recycled, so a reused row never keeps an old keyword.
		mHolder.mTextView.setText(mKeywords.get(position).getKeyword());

		return convertView;
	}

	private static class ViewHolder {
		TextView mTextView;
	}
}
