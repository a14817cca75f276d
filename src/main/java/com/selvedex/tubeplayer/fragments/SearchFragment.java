/*
 * Runs the search screen: a text field with suggestions from KeywordAutoCompleteAdapter above a
 * child container. The container first holds SearchedKeywordListFragment and is swapped for a
 * SearchedVideoListFragment when a search runs. Three paths reach searchVideoForKeyword: the
 * keyboard's search action, a tapped suggestion, and a saved keyword tapped in the list, which
 * calls back through OnKeywordSelected. The first two also save the keyword through SQLUtils. All
 * three only show a toast when offline.
 */
package com.selvedex.tubeplayer.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvedex.tubeplayer.R;
import com.selvedex.tubeplayer.adapters.KeywordAutoCompleteAdapter;
import com.selvedex.tubeplayer.sql.SQLUtils;
import com.selvedex.tubeplayer.utils.Utils;

public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener,
		SearchedKeywordListFragment.OnKeywordSelected {
	private static final String tag = SearchFragment.class.getSimpleName();

	private static final int FRAGMENT_CONTAINER = R.id.search_fragment_container;
	private AutoCompleteTextView txtSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_search, container,
				false);
		txtSearch = (AutoCompleteTextView) mView.findViewById(R.id.txtSearch);
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the search action is consumed; other actions return false, so the default
				// handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utils.hideKeyboard(txtSearch);
					// Whitespace-only text hides the keyboard and is reported as handled, but
					// starts no search.
					if (txtSearch.getText().toString().trim().length() > 0) {
						if (Utils.isOnline(getActivity())) {
							String keyword = txtSearch.getText().toString()
									.trim();
							SQLUtils.getInstance(getActivity()).addKeyword(
									keyword);
							searchVideoForKeyword(keyword);
							txtSearch.dismissDropDown();
						} else {
							Toast.makeText(getActivity(), R.string.no_internet,
									Toast.LENGTH_SHORT).show();
						}
					}
					handled = true;
				}
				return handled;
			}
		});
		return mView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any fragment already in the container, such as one restored after recreation, is removed
		// before a fresh keyword list goes in.
		Fragment existingFragment = getFragmentManager().findFragmentById(
				R.id.search_fragment_container);
		if (existingFragment != null) {
			getFragmentManager().beginTransaction().remove(existingFragment)
					.commit();
		}
		// getInstance(this) makes this fragment the keyword list's listener and target, so taps
		// there come back to searchVideoForKeyword.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.search_fragment_container,
						SearchedKeywordListFragment.getInstance(this))
				.commit();

		txtSearch.setDropDownBackgroundResource(R.drawable.autocompelete_popup_bg);
		txtSearch
				.setAdapter(new KeywordAutoCompleteAdapter(getActivity(),
						R.layout.search_keyword_row, R.id.text));
		txtSearch.setOnItemClickListener(this);
		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text starts no request. Each getFilter call builds a new Filter, so this
				// request runs apart from the filtering the field does on its own.
				if (s.length() > 0)
					((KeywordAutoCompleteAdapter) txtSearch.getAdapter()).getFilter()
							.filter(s);
			}
		});
	}

	/**
	 * Method called when an item from the autocomplete list is selected
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		if (Utils.isOnline(getActivity())) {
			Utils.hideKeyboard(txtSearch);
			// The adapter holds plain strings, so the item is the suggestion text itself.
			String keyword = (String) adapter.getItemAtPosition(position);
			SQLUtils.getInstance(getActivity()).addKeyword(keyword);
			searchVideoForKeyword(keyword);
		} else {
			Toast.makeText(getActivity(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void searchVideoForKeyword(String keyword) {
		// Popping the whole back stack first keeps at most one result list on it, so back returns
		// to the keyword list rather than to an earlier result.
		getFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		SearchedVideoListFragment mFragment = new SearchedVideoListFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString("keyword", keyword);
		mFragment.setArguments(mBundle);
		// addToBackStack lets back undo this replace and restore the keyword list.
		getFragmentManager().beginTransaction()
				.replace(FRAGMENT_CONTAINER, mFragment, "tag1")
				.addToBackStack(null).commit();
	}

}
