/*
 * Lists play-history entries, which are JSON objects read through the keys "name", "data", "time"
 * and "active". Each row shows a title, the stream URL, a coloured date and a thumbnail. reload
 * reads the history on a worker thread into data, then on the UI thread shows it and re-applies
 * the current search text; filtering is done in memory over data. A long press enters check mode,
 * where taps toggle selection and the menu switches to the selection menu, whose delete action
 * removes the chosen entries and reloads. The back key clears a selection first, then a non-empty
 * filter.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.source.Datasource;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.ui.DataView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends ToolbarFragment {
	private String filterQuery = "";
	private DataView listView;
	private Menu _optionsMenu;
	/**
	 * True while rows are being selected; it also decides which menu onCreateOptionsMenu inflates.
	 */
	protected boolean checkMode;
	/**
	 * Full history from the last reload; it stays null until the first reload finishes, and a
	 * filter set before then is applied by that reload.
	 */
	private ArrayList<JSONObject> data;

	/**
	 * The framework recreates fragments through a no-argument constructor, so this one must exist.
	 */
	public HistoryFragment() {
		// ##REQUIREDS TO BE EMPTY CONSTRUCTORS
	}

	@SuppressLint("ValidFragment")
	public HistoryFragment(MainActivity act) {
		super(act);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_toolbar_dataview, container, false);

		setHasOptionsMenu(true);

		this.listView = (DataView) view.findViewById(R.id.listView);

		this.setSwipeRefreshLayout((SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout));

		this.listView.asLinear();

		this.listView.setOnItemClickListener(new DataView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, Object item, int pos) {
				getToolbar().setVisibility(View.VISIBLE);

				// Deselecting the last row leaves check mode and rebuilds the menu so the normal
				// menu returns.
				if (checkMode) {
					if (listView.isSelected(pos)) {
						listView.deselect(pos);
						if(listView.selectedSize() == 0) {
							checkMode = false;
							updateOptionsMenu();
						}
					} else {
						listView.select(pos);
					}
				} else {
					// Collects the "data" field of every displayed row in order, so pos indexes
					// the tapped row; rows without "data" are skipped, with only a stack trace.
					ArrayList<Datasource> ds = new ArrayList<Datasource>();
					for (Object o : listView.getData()) {
						JSONObject obj = (JSONObject) o;
						try {
							ds.add(new Datasource(obj.getString("data")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					getMainActivity().startMedia(ds, pos);
				}
			}
		});

		this.listView.setOnItemLongClickListener(new DataView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(View view, Object o, int pos) {
				getToolbar().setVisibility(View.VISIBLE);

				checkMode = true;
				updateOptionsMenu();
				listView.select(pos);
				return true;
			}
		});

		this.listView.setOnDataTitleListener(new DataView.OnDataListener() {
			@Override
			public Object onData(Object item, View component) {
				JSONObject o = (JSONObject) item;
				String s = "";
				try {
					// Entries without "name" get an empty title.
					if (o.has("name")) {
						s = o.getString("name");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return s;
			}
		});

		this.listView.setOnDataSubtitleListener(new DataView.OnDataListener() {
			@Override
			public Object onData(Object item, View component) {
				JSONObject o = (JSONObject) item;
				String url = "";

				try {
					// The subtitle is the URL parsed from "data", or empty when "data" is missing.
					String d = o.getString("data");
					Datasource ds = new Datasource(d);
					url = ds.getUrl();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return url;
			}
		});

		this.listView.setOnDataInfoListener(new DataView.OnDataListener() {
			@Override
			public Object onData(Object item, View component) {
				JSONObject o = (JSONObject) item;
				// Stays null, so no date is returned, when "time" is missing.
				String dateString = null;
				try {
					// Uses the system date format, or the fallback when none is set. "HH" is a
					// 24-hour clock, so 14:30 shows as 14:30.
					String dateFormat = Settings.System.getString(getMainActivity().getContentResolver(), Settings.System.DATE_FORMAT);

					// Fall back to a default format when none is set.
					if (dateFormat == null || TextUtils.isEmpty(dateFormat)) {
						dateFormat = "MM/dd/yyyy";
					}

					// "time" is read as epoch milliseconds; with the fallback format the text
					// takes the form "MM/dd/yyyy HH:mm".
					long time = o.getLong("time");
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(time);

					dateString = DateFormat.format(dateFormat + " HH:mm", cal.getTime()).toString();

				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// Active entries show dark green text and inactive ones red; a missing
					// "active" leaves the colour unchanged. component must be the TextView the
					// info text goes into.
					boolean active = o.getBoolean("active");
					TextView infoText = (TextView) component;

					if (active) {
						infoText.setTextColor(Color.parseColor("#006600"));
					} else {
						infoText.setTextColor(Color.RED);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return dateString;
			}
		});

		this.listView.setOnDataIconListener(new DataView.OnDataListener() {
			@Override
			public Object onData(Object item, View component) {
				String icon = "";
				JSONObject o = (JSONObject) item;
				try {
					String d = o.getString("data");
					Datasource ds = new Datasource(d);
					icon = io.valvito.slimtv2.data.System.getThumbnail(getMainActivity(), ds.getUrl());
					// An empty string means no thumbnail when the cached file is missing.
					if (!new File(icon).exists()) {
						icon = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return icon;
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.getToolbar().setTitle("History");
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh runs the base handling and then a full reload.
		super.onRefresh();
		reload();
	}


	@Override
	public void onResume() {
		super.onResume();
		this.reload();
	}

	protected void updateOptionsMenu() {
		getMainActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * An empty filter restores the full history. Before the first reload finishes the query is
	 * only stored, and the reload applies it.
	 */
	public void filter(String f) {

		this.filterQuery = f;
		if (this.filterQuery == null || this.filterQuery.length() == 0) {
			// No filter: show the full history again
			if (this.data != null) {
				listView.setData(new ArrayList<Object>(this.data));
			}
			return;
		}
		// A non-empty filter set before the first load is only stored; reload applies it once data
		// exists.
		if (this.data == null) {
			return;
		}

		// Lowercased once so each test is case-insensitive: "News" matches a name "World NEWS" or
		// a URL containing "news".
		String query = filterQuery.toLowerCase();
		ArrayList<JSONObject> filteredItems = new ArrayList<JSONObject>();
		for (int i = 0, l = this.data.size(); i < l; i++) {
			JSONObject entry = this.data.get(i);
			try {
				// Matching is a case-insensitive substring test on "name" or "data". Links played
				// without a favourite have no "name"; an item missing "data" is left out.
				if (entry.optString("name").toLowerCase().contains(query) || entry.getString("data").toLowerCase().contains(query)) {
					filteredItems.add(entry);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// A fresh list is handed over, so data itself is never changed by filtering.
		listView.setData(new ArrayList<Object>(filteredItems));
	}

	/**
	 * Turns the spinner on, reads the history on a worker thread and posts the list update to the
	 * UI thread. On a JSONException it shows a toast and clears the spinner without touching the
	 * list.
	 */
	public void reload() {
		this.setRefreshing(true);

		this.worker(new Runnable() {
			@Override
			public void run() {
				try {
					io.valvito.slimtv2.data.System.loadHistory(getMainActivity());

					data = io.valvito.slimtv2.data.System.getHistory();

					uiThread(new Runnable() {
						@Override
						public void run() {
							// Shows the full list, then filter either keeps it, when the text is
							// empty, or replaces it with the matches.
							listView.setData(new ArrayList<Object>(data));
							filter(filterQuery);
							setRefreshing(false);
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
					toast("Error: " + e.getMessage());
					setRefreshing(false);
				}
			}
		});

	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		hideActionButton();

		_optionsMenu = menu;
		// The menu depends only on checkMode; the search box is wired only for the normal menu.
		inflater.inflate((checkMode) ? R.menu.history_selected : R.menu.history, menu);

		if (!checkMode) {
			MenuItem item = menu.findItem(R.id.action_search);
			SearchView sv = (SearchView) MenuItemCompat.getActionView(item);
			sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// While rows are selected, typed text does not re-filter the list.
					if (!checkMode) {
						filter(newText);
					}
					return false;
				}
			});

			MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem menuItem) {
					// Expanding the search box re-applies the stored text to the list.
					filter(filterQuery);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem menuItem) {
					return true;
				}
			});
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_reload) {
			this.reload();
		} else if (id == R.id.action_select_all) {
			// Select-all cycles: outside check mode it selects everything, with some rows
			// unselected it selects the rest, and when all are selected it clears them and leaves
			// check mode.
			if (!checkMode) {
				listView.selectAll();
				listView.notifyDataSetChanged();
				checkMode = true;
			} else if (checkMode && this.listView.selectedSize() < this.listView.dataSize()) {
				this.listView.selectAll();
				checkMode = true;
			} else {
				listView.deselectAll();
				checkMode = false;
			}
			this.updateOptionsMenu();
		} else if (id == R.id.action_delete) {
			// After confirmation a non-cancellable progress dialog is shown, the selected entries
			// are copied and removed through the activity, check mode ends, and the list is
			// reloaded.
			Util.createConfirmationDialog(this.getMainActivity(), "Confirm", "Remove selected histories?", new Runnable() {
				@Override
				public void run() {
					ProgressDialog dialog = ProgressDialog.show(getMainActivity(), "", "Removing history...", true);
					dialog.setCancelable(false);
					dialog.show();

					// Remove histories
					ArrayList<JSONObject> items = new ArrayList<>();
					for (Object item : listView.getSelectedItems()) {
						items.add((JSONObject) item);
					}
					io.valvito.slimtv2.data.System.removeHistory(getMainActivity(), items);

					checkMode = false;
					updateOptionsMenu();
					dialog.dismiss();

					reload();
				}
			}).show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackPressed() {

		// Back first drops a selection, then clears a search filter; each returns true to consume
		// the key.
		if (this.listView.selectedSize() > 0) {
			this.listView.deselectAll();
			this.checkMode = false;
			updateOptionsMenu();
			return true;
		} else if (this.filterQuery != null && this.filterQuery.length() > 0) {
			this.filter("");
			return true;
		}
		return false;
	}

}
