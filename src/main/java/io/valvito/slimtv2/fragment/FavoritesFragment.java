/*
 * Shows the saved favourites as a three-column grid. The grid is filled by a query on the
 * favourite class, filtered by the search text, and it is reloaded on resume, on pull-to-refresh
 * and after deletions. A long press turns on check mode, where taps toggle selection instead of
 * playing. The number of selected items picks which options menu is inflated, and each selection
 * change invalidates the menu so it is rebuilt. The back key first clears a selection, then clears
 * a non-empty filter, and otherwise returns false so the caller handles it.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.source.Datasource;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;
import io.valvito.slimtv2.ui.DataView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FavoritesFragment extends TabPageFragment {
	/**
	 * Starts empty, which reload turns into a pattern matching every name; onBackPressed treats
	 * any non-empty value as an active filter.
	 */
	private String filterQuery = "";
	private RelativeLayout root;
	private DataView panel;
	/**
	 * True while items are being selected; item taps then toggle selection instead of starting
	 * playback.
	 */
	protected boolean checkMode;

	/**
	 * The framework recreates fragments through a no-argument constructor, so this one must exist.
	 */
	public FavoritesFragment() {
		// ##REQUIREDS TO BE EMPTY CONSTRUCTORS
	}

	@SuppressLint("ValidFragment")
	public FavoritesFragment(MainActivity act) {
		super(act);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.root = (RelativeLayout) inflater.inflate(R.layout.fragment_favorites, container, false);
		setHasOptionsMenu(true);
		// initFavoritePanel looks the grid up inside root, so the inflate above must run first.
		initFavoritePanel();
		searchable(true);

		return this.root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The panel exists only after onCreateView, so it is registered for pull-to-refresh here.
		refreshable(this.panel);
	}

	/**
	 * Wires the grid's click, long-click, title and icon callbacks; it does nothing if root was
	 * not inflated.
	 */
	private void initFavoritePanel() {
		if (this.root != null) {
			panel = (DataView) root.findViewById(R.id.favorite_panel);

			panel.asGrid(3);
			panel.setOnItemClickListener(new DataView.OnItemClickListener() {
				@Override
				public void onItemClick(View view, Object item, int pos) {
					getToolbar().setVisibility(View.VISIBLE);

					if (checkMode) {
						if (panel.isSelected(pos)) {
							panel.deselect(pos);
							// Deselecting the last item leaves check mode, so the next tap plays
							// again.
							if (panel.selectedSize() == 0) {
								checkMode = false;
							}
						} else {
							panel.select(pos);
						}
						updateOptionsMenu();
					} else {
						// Builds one Datasource per displayed row, in display order, so pos points
						// at the tapped item in the list given to startMedia; tapping the third of
						// five items passes five sources and position 2.
						ArrayList<Datasource> ds = new ArrayList<Datasource>();
						for (Object o : panel.getData()) {
							Data d = (Data) o;
							ds.add(new Datasource(d.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_DATA)));
						}
						getMainActivity().startMedia(ds, pos);
					}
				}
			});

			panel.setOnItemLongClickListener(new DataView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(View view, Object item, int pos) {
					// Returning true consumes the press so no ordinary click follows it.
					checkMode = true;
					updateOptionsMenu();
					panel.select(pos);
					return true;
				}
			});

			panel.setOnDataTitleListener(new DataView.OnDataListener() {
				@Override
				public Object onData(Object item, View component) {
					Data data = (Data) item;
					return data.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME);
				}
			});

			// Returns the thumbnail path for the stream URL, or an empty string when that file
			// does not exist.
			panel.setOnDataIconListener(new DataView.OnDataListener() {
				@Override
				public Object onData(Object item, View component) {
					String icon = "";
					Data data = (Data) item;
					String source = data.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_DATA);
					Datasource ds = new Datasource(source);
					icon = io.valvito.slimtv2.data.System.getThumbnail(getMainActivity(), ds.getUrl());
					if (!new File(icon).exists()) {
						icon = "";
					}
					return icon;
				}
			});
		}

	}


	@Override
	public void onResume() {
		super.onResume();
		this.reload();
	}

	@Override
	public void onRefresh() {
		this.reload();
	}


	/**
	 * Sends "name: data" plus an install note as plain text through a chooser; if no app can take
	 * it, the exception is swallowed and nothing happens.
	 */
	protected void share(Data fav) {
		String shareBody = fav.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME)
				+ ": " + fav.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_DATA)
				+ " | Install player from Playstore http://play.google.com/store/apps/details?id=io.vizz.slimtv2";
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Livestream Link");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		try {
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
		} catch (ActivityNotFoundException e) {
		}
	}

	public static interface IFavoriteRemoveHandler {
		void done();
	}

	/**
	 * Asks for confirmation first. After removal it reloads the grid, calls initFavorite on ctx
	 * (ctx must be a MainActivity, because of the cast), then calls cb if it is non-null. The
	 * exception passed to onDone is not checked, so these steps also run after a failed removal.
	 */
	public void removeFavorite(final Context ctx, final Data fav, final IFavoriteRemoveHandler cb) {
		String title = fav.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME);
		String message = ctx.getResources().getString(R.string.delete_confirm);

		showConfirm(title, message, new Runnable() {
			@Override
			public void run() {
				io.valvito.slimtv2.data.System.removeFavorite(fav, new Data.OnDoneListener() {
					@Override
					public void onDone(Exception e) {
						reload();
						((MainActivity) ctx).initFavorite();
						if (cb != null) {
							cb.done();
						}
					}
				});
			}
		});


	}

	/**
	 * Same flow as removeFavorite, but for a list and through a confirmation dialog. It is reached
	 * from the delete action when more than one item is selected.
	 */
	public void removeFavorites(final Context ctx, final List<Data> fav, final IFavoriteRemoveHandler cb) {
		String message = ctx.getResources().getString(R.string.delete_confirm);

		Util.createConfirmationDialog(ctx, "Delete All", message, new Runnable() {
			@Override
			public void run() {
				io.valvito.slimtv2.data.System.removeFavorite(fav, new Data.OnDoneListener() {
					@Override
					public void onDone(Exception e) {
						reload();
						((MainActivity) ctx).initFavorite();
						if (cb != null) {
							cb.done();
						}
					}
				});
			}
		}).show();
	}


	public void reload() {

		// The spinner is cleared only in the find callback, and only when the panel exists.
		this.setRefreshing(true);
		Query q = Query.instance(io.valvito.slimtv2.data.System.CLASS_FAVORITE);
		if (filterQuery != null) {
			// The filter is quoted as a literal inside a case-insensitive pattern. The text "news"
			// becomes "(\Qnews\E)", and an empty filter gives "(\Q\E)", which matches every name.
			q.matches("name", "(" + Pattern.quote(filterQuery) + ")", "i");
		}
		q.find(new Query.OnFindListener() {
			@Override
			public void onFind(List<Data> datas, Exception e) {
				// If the view was never built, the result is dropped and the spinner stays on.
				if (panel != null) {
					panel.setData(new ArrayList<Object>(datas));
					setRefreshing(false);
				}
			}
		});

	}

	/**
	 * Stores the text and re-queries, so filtering happens in the query, not in memory.
	 */
	public void filter(String f) {
		filterQuery = f;
		this.reload();
	}


	protected void updateOptionsMenu() {
		getMainActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);


		getToolbar().setTitle("");

		showActionButton(R.drawable.ic_add_white_48dp);
		getActionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getMainActivity().showFavoriteEditPanel("");
			}
		});

		MainActivity act = getMainActivity();
		if (act != null) {
			// The selection count picks the menu: none gives the normal menu, one gives the
			// single-select menu, and two or more give the multi-select menu.
			if (this.panel.selectedSize() == 0) {
				inflater.inflate(R.menu.favorite, menu);
			} else if (this.panel.selectedSize() == 1) {
				inflater.inflate(R.menu.favorite_single_select, menu);
			} else if (this.panel.selectedSize() > 1) {
				inflater.inflate(R.menu.favorite_multi_select, menu);
			}
		}

	}

	@Override
	public void onSearchChange(String query) {
		super.onSearchChange(query);
		filter(query);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		// Select-all cycles. Outside check mode it selects everything. In check mode with some
		// items unselected it selects the rest: 2 of 5 selected becomes 5 of 5. When all are
		// already selected it clears them and leaves check mode.
		if (id == R.id.action_select_all) {
			if (!checkMode) {
				checkMode = true;
				panel.selectAll();
			} else if (checkMode && this.panel.selectedSize() < this.panel.dataSize()) {
				panel.selectAll();
				checkMode = true;
			} else {
				checkMode = false;
				panel.deselectAll();
			}
			updateOptionsMenu();
		} else if (id == R.id.action_delete) {
			// One selected item goes through the single confirmation, several are copied into a
			// Data list for the batch removal, and none does nothing.
			if (panel.selectedSize() == 1) {
				removeFavorite(this.getMainActivity(), (Data) panel.getSelectedItems().get(0), null);
			} else if (panel.selectedSize() > 1) {
				ArrayList<Data> list = new ArrayList<>();
				for (Object o : panel.getSelectedItems()) {
					list.add((Data)o);
				}
				removeFavorites(this.getMainActivity(), list, null);
			}
		} else if (id == R.id.action_share) {
			if (panel.selectedSize() == 1) {
				share((Data) panel.getSelectedItems().get(0));
			}
		} else if (id == R.id.action_edit) {

			// Edits the first selected item; the single-select menu is the one expected to offer
			// this action.
			Data o = (Data) panel.getSelectedItems().get(0);

			getMainActivity().showFavoriteEditPanel(o);
		} else if (id == R.id.action_reload) {
			reload();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackPressed() {

		// Back first drops a selection, then clears a search filter; each returns true to consume
		// the key.
		if (this.panel != null && this.panel.selectedSize() > 0) {
			this.panel.deselectAll();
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
