/*
 * Exercises favourites on the home screen's favourites grid and on the player. start launches
 * MainActivity through Host, and save fills and saves the favourite editor. waitFor and item poll
 * Host.run in 100 ms steps for up to 100 passes. The first test is one sequence whose steps rely
 * on data left by earlier steps. It adds Alpha and Beta, plays them, searches, shares, renames
 * Alpha to Gamma, swaps the icon listener and deletes everything. The second test covers the
 * empty-link refusal and the favourite limit.
 */
package io.valvito.slimtv2.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.System;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.ui.DataView;

/**
 * Runs on a screen configuration 1000dp tall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FavoritesTest {

    /** Job 9: add, list, play as a queue, search, edit, share, select all and delete favourites. */
    @Test
    public void favourites() throws Exception {
        MainActivity a = start();
        HomeFragment home = (HomeFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The dashboard button shows the tab pages, including the favourites page.
        a.findViewById(R.id.dashboard_button).performClick();
        Host.run(300);
        DataView grid = page(home, FavoritesFragment.class).getView().findViewById(R.id.favorite_panel);

        // the action button and the player's favourite button open the editor
        home.getView().findViewById(R.id.action_button).performClick();
        // The first favourite gets both a name and a link typed in.
        save(a, "Alpha", "http://localhost/alpha.ts");
        waitFor(() -> grid.dataSize() == 1);
        // The player's favourite button fills in the link of the media playing, so save is given
        // only a name.
        a.startMedia("http://localhost/beta.ts", null);
        Host.run(500);
        a.getPlayerView().findViewById(R.id.toggle_favorite_button).performClick();
        assertEquals("http://localhost/beta.ts", a.getFavoriteEditPanelInput().getText().toString());
        save(a, "Beta", null);
        waitFor(() -> grid.dataSize() == 2);
        // Saving from the player must leave it not maximized.
        assertFalse(a.getPlayerView().isMaximized());
        assertTrue(Host.texts(grid).containsAll(java.util.Arrays.asList("Alpha", "Beta")));

        // a tap plays every favourite as a queue, from the one tapped
        item(grid, "Beta").performClick();
        // The run lets the tapped favourite start playing.
        Host.run(500);
        MediaPlayerService player = MediaPlayerService.instance(a);
        assertEquals("http://localhost/beta.ts", player.getCurrentMedia().getUrl());
        // hasPrevious shows another favourite sits before Beta in the queue that was started.
        assertTrue(player.hasPrevious());
        // Back must bring the player out of its maximized state.
        a.onBackPressed();
        assertFalse(a.getPlayerView().isMaximized());

        // search narrows the grid by name
        Toolbar bar = home.getView().findViewById(R.id.toolbar);
        MenuItem search = bar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("ALP", false);
        // "ALP" matching Alpha shows the search ignores case.
        waitFor(() -> grid.dataSize() == 1);
        assertEquals("Alpha", ((Data) grid.getItem(0)).getString(System.FIELD_FAVORITE_NAME));
        // the search text is matched literally: no name holds "A+"
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("A+", false);
        // As a regular expression "A+" would match both names, so zero rows shows the text is not
        // used as one.
        waitFor(() -> grid.dataSize() == 0);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("", false);
        // An empty query brings both favourites back.
        waitFor(() -> grid.dataSize() == 2);

        // long press selects; edit and share act on the selected one
        item(grid, "Alpha").performLongClick();
        // The run lets the selection take effect before the toolbar actions are used.
        Host.run(300);
        bar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // The share is started as a chooser, so the shared intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text begins with the name, a colon and a space, then the link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Alpha: http://localhost/alpha.ts"));
        bar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        // Edit opens the editor prefilled with the selected favourite's name.
        assertEquals("Alpha", a.getFavoriteEditPanelName().getText().toString());
        save(a, "Gamma", null);
        waitFor(() -> Host.texts(grid).contains("Gamma"));
        // The count stays 2, so editing replaced Alpha instead of adding a favourite.
        assertEquals(2, grid.dataSize());

        // an icon listener may give null for an item without an icon: the placeholder shows
        grid.setOnDataIconListener((item, view) -> null);
        grid.notifyDataSetChanged();
        Host.run(300);
        ImageView icon = item(grid, "Beta").findViewById(R.id.icon);
        // The cell's drawable must come from the placeholder resource.
        assertEquals(R.drawable.favorite_grid_item_background, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // select all selects every one; delete asks once, then removes them
        bar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        Host.run(300);
        assertEquals(2, grid.selectedSize());
        // With two selected, the toolbar offers no edit action.
        assertNull(bar.getMenu().findItem(R.id.action_edit));
        // Counting dialogs first shows that delete opens exactly one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        bar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> grid.dataSize() == 0);
        // The stored total drops to 0, not just the grid.
        assertEquals(0, System.getFavoriteTotal());
    }

    /** The editor refuses an empty link; the player's favourite button refuses past 60 favourites. */
    @Test
    public void emptyLinkAndLimit() throws Exception {
        MainActivity a = start();
        // With nothing playing, the favourite button opens the editor with an empty link.
        a.findViewById(R.id.toggle_favorite_button).performClick();
        assertEquals("", a.getFavoriteEditPanelInput().getText().toString());
        save(a, "Nothing", null);
        assertEquals(a.getString(R.string.error_source_empty),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        Host.run(300);
        // Nothing was saved and the editor stays open for correction.
        assertEquals(0, System.getFavoriteTotal());
        assertTrue(a.getFavoriteEditPanel().isShown());
        a.onBackPressed();

        // Fills the store straight to FAVORITE_LIMIT through System, bypassing the editor.
        for (int i = 0; i < System.FAVORITE_LIMIT; i++)
            System.createFavorite("F" + i, "http://localhost/" + i + ".ts", null);
        waitFor(() -> System.getFavoriteTotal() == System.FAVORITE_LIMIT);
        a.startMedia("http://localhost/more.ts", null);
        Host.run(500);
        a.getPlayerView().findViewById(R.id.toggle_favorite_button).performClick();
        assertEquals(a.getString(R.string.favorite_limit_error),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // At the limit the editor is not opened at all.
        assertFalse(a.getFavoriteEditPanel().isShown());
    }

    static MainActivity start() throws Exception {
        // Each test prepares Host through this call before launching.
        Host.prepare();
        return (MainActivity) Host.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private static void save(MainActivity a, String name, String link) {
        // Fails at once when the editor is not open.
        assertTrue(a.getFavoriteEditPanel().isShown());
        a.getFavoriteEditPanelName().setText(name);
        // A null link keeps the field's current text, such as the link the player filled in.
        if (link != null)
            a.getFavoriteEditPanelInput().setText(link);
        ((Toolbar) a.findViewById(R.id.favorite_edit_panel_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_favorite_edit_panel_save, 0);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(Fragment parent, Class<T> cls) {
        // Returns the first child fragment of the given type, or throws an AssertionError when
        // none is present.
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (cls.isInstance(f))
                return (T) f;
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The shown row or cell of the list whose texts include the given one. */
    static View item(DataView list, String text) {
        // Polls up to 100 times, running 100 ms between scans of the current children.
        for (int n = 0; n < 100; n++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                // A child counts only while the list is shown and its tag is an item of the list's
                // data, since indexOf gives -1 otherwise.
                if (list.isShown() && Host.texts(v).contains(text) && list.indexOf(v.getTag()) >= 0)
                    return v;
            }
            Host.run(100);
        }
        // The message lists the texts the list did show and notes when it was hidden.
        throw new AssertionError(text + " not in " + Host.texts(list) + (list.isShown() ? "" : ", hidden"));
    }

    static void waitFor(BooleanSupplier cond) {
        // Polls up to 100 passes, asserts the condition, then runs 100 ms more so work following
        // the change can finish.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
            Host.run(100);
        assertTrue(cond.getAsBoolean());
        Host.run(100);
    }

    /**
     * Clears process-wide state after each test.
     */
    @After
    public void release() {
        Host.release();
    }
}
