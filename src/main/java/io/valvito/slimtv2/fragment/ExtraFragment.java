/*
 * Fragment that keeps a text filter and clears it on back press before the activity handles the
 * key; a filter change and every resume call reload().
 */
package io.valvito.slimtv2.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;

public class ExtraFragment extends Fragment implements MainActivity.IBackPressable {
	private String filterQuery = "";
	protected boolean checkMode;
	private ListView listView;
	private Menu _optionsMenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_extra, container, false);
		// Registering for the options menu is what routes item clicks to onOptionsItemSelected
		// below.
		setHasOptionsMenu(true);
		return view;
	}

	private void initData() {

	}

	@Override
	public void onResume() {
		super.onResume();

		initData();
		reload();
	}

	protected void updateOptionsMenu() {
		// Makes the activity rebuild its options menu, so menu state can follow checkMode or
		// filter changes.
		getActivity().supportInvalidateOptionsMenu();
	}


	public void filter(String f) {
		filterQuery = f;
		reload();
	}

	public void reload() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		switch (item.getItemId()) {


		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onBackPressed() {
		boolean handled = false;


		// An empty query means no filter, so back is reported handled, returning true, only when a
		// non-empty filter was just cleared.
		if (filterQuery != null && filterQuery.length() > 0) {
			filter("");
			handled = true;
		}

		return handled;
	}
}
