package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;

/**
 * A fragment whose layout holds its own toolbar (R.id.toolbar) and, optionally, action button
 * (R.id.action_button). The toolbar becomes the activity's action bar when the view is created
 * and again on each resume, since MainActivity builds its drawer toggle there.
 */
public class ToolbarFragment extends UtilityFragment {

    public ToolbarFragment() {
    }

    @SuppressLint("ValidFragment")
    public ToolbarFragment(MainActivity act) {
        super(act);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbar((Toolbar) view.findViewById(R.id.toolbar));
        setActionButton((FloatingActionButton) view.findViewById(R.id.action_button));
        getMainActivity().setSupportActionBar(getToolbar());
    }

    @Override
    public void onResume() {
        if (getToolbar() != null) {
            getMainActivity().setSupportActionBar(getToolbar());
        }
        super.onResume();
    }

    /** A switch of a settings screen, bound to a boolean preference. */
    protected void bindSwitch(View view, int id, final String key, boolean def) {
        CompoundButton button = (CompoundButton) view.findViewById(id);
        button.setChecked(preference().getBoolean(key, def));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preference().edit().putBoolean(key, isChecked).commit();
            }
        });
    }

    /**
     * Stores a settings screen's text field when it differs from the stored value; an emptied
     * field removes the key, so the code's own default applies again.
     */
    protected void saveText(String key, EditText text, String def) {
        String value = text.getText().toString();
        if (value.isEmpty()) {
            preference().edit().remove(key).commit();
        } else if (!value.equals(preference().getString(key, def))) {
            preference().edit().putString(key, value).commit();
        }
    }
}
