package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;

import io.valvito.slimtv2.MainActivity;

/**
 * A page inside a ToolbarFragment's tabs. It has no toolbar or action button of its own: it uses
 * its parent's, looked up at each call since the page can be made before the parent's view.
 */
public class TabPageFragment extends UtilityFragment {

    private ToolbarFragment parent;

    public TabPageFragment() {
    }

    @SuppressLint("ValidFragment")
    public TabPageFragment(MainActivity act) {
        super(act);
    }

    public void setParent(ToolbarFragment parent) {
        this.parent = parent;
    }

    @Override
    public Toolbar getToolbar() {
        return parent.getToolbar();
    }

    @Override
    public FloatingActionButton getActionButton() {
        return parent.getActionButton();
    }

    @Override
    public void showActionButton(int iconRes) {
        parent.showActionButton(iconRes);
    }

    @Override
    public void showActionButton(String imgpath) {
        parent.showActionButton(imgpath);
    }

    @Override
    public void hideActionButton() {
        parent.hideActionButton();
    }
}
