/*
 * Builds each video row of a ListView: title, formatted view count, uploader, a cached marker,
 * duration and a thumbnail loaded by Universal Image Loader. Row views are found once per inflated
 * row and kept in a ViewHolder tag. They are then refilled on each getView call, including for
 * recycled rows.
 */
package com.selvedex.tubeplayer.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvedex.tubeplayer.R;
import com.selvedex.tubeplayer.modals.Video;

import java.util.ArrayList;

public class SearchedVideoAdapter extends BaseAdapter {
	ArrayList<Video> mVideos;
	Context mContext;
	LayoutInflater mInflater;

	public SearchedVideoAdapter(ArrayList<Video> mVideos, Context mContext) {
		this.mVideos = mVideos;
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mVideos.size();
	}

	@Override
	public Video getItem(int position) {
		return mVideos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.video_item_row, parent, false);
			mHolder = new ViewHolder();
			convertView.setTag(mHolder);
			mHolder.title = (TextView) convertView.findViewById(R.id.title);
			mHolder.txtViews = (TextView) convertView.findViewById(R.id.txtViews);
			mHolder.txtDuration = (TextView) convertView
					.findViewById(R.id.txtDuration);
			mHolder.artist = (TextView) convertView.findViewById(R.id.artist);
			mHolder.coverImage = (ImageView) convertView
					.findViewById(R.id.coverImage);
			mHolder.cached = (TextView) convertView.findViewById(R.id.cached);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		mHolder.title.setText(mVideos.get(position).getTitle());
		mHolder.txtViews.setText(mContext.getString(R.string.views_format, mVideos
				.get(position).getViewCount()));
		// An empty uploader sets the text to blank explicitly; otherwise a recycled row would keep
		// the previous video's uploader.
		if (!TextUtils.isEmpty(mVideos.get(position).getUploader()))
			mHolder.artist.setText(mVideos.get(position).getUploader());
		else
			mHolder.artist.setText("");

		// GONE rather than INVISIBLE, so the marker takes no space on rows that are not cached.
		mHolder.cached
				.setVisibility(mVideos.get(position).isCached() ? View.VISIBLE
						: View.GONE);
		// Duration is split as seconds: 3725 gives 1 hour, remainder 125, then 2 minutes and 5
		// seconds, shown as "01:02:05".
		int duration = mVideos.get(position).getDuration();
		int hours = duration / 3600;
		int remainder = duration % 3600;
		int mins = remainder / 60;
		int secs = remainder % 60;

		// The hours field is left out under one hour, while minutes always print, as "00:" when
		// zero, so 45 shows "00:45" and 3605 shows "01:00:05".
		String dur = (hours > 0 ? pad(hours) + ":" : "")
				+ (mins > 0 ? pad(mins) + ":" : "00:") + pad(secs);
		mHolder.txtDuration.setText(dur);

		// The thumbnail URL is built from the video id, and the image loader fills coverImage
		// asynchronously.
		ImageLoader.getInstance().displayImage(
				"http://img.youtube.com/vi/" + mVideos.get(position).getId()
						+ "/0.jpg", mHolder.coverImage);
		return convertView;
	}

	/**
	 * Pads to at least two digits: 7 becomes "07", while 10 or 125 stay as they are.
	 */
	private String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	private static class ViewHolder {
		TextView title;
		TextView txtViews;
		TextView txtDuration;
		TextView artist;
		ImageView coverImage;
		TextView cached;
	}
}
