/*
 * A themed dialog holding only a ProgressBar, which shows itself as soon as it is constructed. Its
 * dismiss override does nothing when the dialog is not showing, so repeated dismiss calls are
 * harmless.
 */
package com.selvedex.tubeplayer.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.selvedex.tubeplayer.R;

public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context) {
		super(context, R.style.AppTheme_ProgressDialog);
		init();
	}

	private void init() {
		try {
			Log.e("Progress", "Show Called");
			if (super.isShowing()) {
				super.dismiss();
			}
			// The title feature is requested before content is added, as Dialog requires; any
			// failure while showing is printed and swallowed.
			super.requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.addContentView(new ProgressBar(getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			super.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {
		if (isShowing()) {
			super.dismiss();
		}
	}
}
