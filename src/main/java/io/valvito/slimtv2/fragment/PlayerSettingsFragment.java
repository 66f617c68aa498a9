/*
 * Settings screen for playback with four spinners, four switches and two text fields. Each spinner
 * shows labels from an entries array but stores the string at the same position in a parallel
 * values array. The switches go through ToolbarFragment.bindSwitch. The text fields are filled in
 * onCreateView and handed to saveText in onPause.
 */
package io.valvito.slimtv2.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import io.valvito.slimtv2.R;

import java.util.Arrays;

/**
 * Player settings, under the keys and defaults PlayerView, MediaPlayerService, MediaView,
 * MainActivity and App read. List values are stored as strings; the text fields are stored when
 * the screen is left.
 */
public class PlayerSettingsFragment extends ToolbarFragment {

    /**
     * Kept as fields so onPause can read what the user typed after onCreateView has returned.
     */
    private EditText downloadFolderText;
    private EditText patchServerText;

    /**
     * Only the no-argument constructor exists here, unlike EqualizerFragment, which also takes the
     * activity.
     */
    public PlayerSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_settings, container, false);

        // Each entries/values pair must have the same length and order, because a spinner position
        // indexes both arrays.
        bindList(view, R.id.pref_player_decoder, "player_decoder", "0",
                R.array.settings_player_decoder_entries, R.array.settings_player_decoder_values);
        bindList(view, R.id.pref_player_quality, "player_quality", "0",
                R.array.settings_player_quality_entries, R.array.settings_player_quality_values);
        // The default is written as a string because every list value is stored and compared as a
        // string.
        bindList(view, R.id.pref_player_buffer_size, "player_buffer_size", "1048576",
                R.array.settings_player_buffer_size_entries, R.array.settings_player_buffer_size_values);
        bindList(view, R.id.pref_player_background_mode, "player_background_mode", "0",
                R.array.settings_player_background_mode_entries, R.array.settings_player_background_mode_values);

        bindSwitch(view, R.id.pref_player_deinterlance, "player_deinterlance", false);
        bindSwitch(view, R.id.pref_player_adaptive, "player_adaptive", true);
        bindSwitch(view, R.id.pref_player_history, "player_history", true);
        bindSwitch(view, R.id.pref_player_show_playback_speed_control, "player_show_playback_speed_control", false);

        downloadFolderText = (EditText) view.findViewById(R.id.pref_download_folder);
        // The default folder is the public Downloads directory, resolved again each time it is
        // needed.
        downloadFolderText.setText(preference().getString("download_folder", defaultDownloadFolder()));
        patchServerText = (EditText) view.findViewById(R.id.pref_patch_server);
        patchServerText.setText(preference().getString("patch-server", "http://updates.example/patch?"));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveText("download_folder", downloadFolderText, defaultDownloadFolder());
        // These defaults must match the ones in onCreateView. Otherwise an untouched field showing
        // the default would differ from getString's result and be written as a stored value.
        saveText("patch-server", patchServerText, "http://updates.example/patch?");
    }

    private String defaultDownloadFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * The spinner reports its first selection after layout; a value equal to the stored one is not
     * written again.
     */
    private void bindList(View view, int id, final String key, final String def, int entries, int values) {
        Spinner spinner = (Spinner) view.findViewById(id);
        // Final so the listener can map a position back to its value.
        final String[] valueList = getResources().getStringArray(values);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), entries,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The spinner starts on the stored value's position in the values array. For example,
        // stored "0" in values {"0","1"} selects position 0.
        spinner.setSelection(Arrays.asList(valueList).indexOf(preference().getString(key, def)));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Compared using the same default, so choosing the default while the key is unset
                // writes nothing and the key stays absent.
                if (!valueList[position].equals(preference().getString(key, def))) {
                    preference().edit().putString(key, valueList[position]).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
