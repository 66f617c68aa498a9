/*
 * Settings screen that ties the equalizer switch, seven band sliders, two strength sliders and a
 * reverb spinner to shared preferences. Each control is first set from its stored value. Each
 * change is committed under its key and then passed to applyEqualizer. applyEqualizer reads the
 * stored "eq_on" back and calls startEqualizer or stopEqualizer on the player, but only when a
 * session is playing or paused.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.view.PlayerView;

/**
 * Equalizer settings as DownloadService.applyMediaPlayerEQ reads them: seven band sliders 0..31
 * with 16 flat, virtualizer and bass boost strength, and the reverb preset index. Each change
 * reaches a playing session at once.
 */
public class EqualizerFragment extends ToolbarFragment {

    public EqualizerFragment() {
    }

    /**
     * Lint flags fragment constructors with arguments because the system recreates fragments
     * through the no-argument one. The annotation silences that for this variant, which takes the
     * activity.
     */
    @SuppressLint("ValidFragment")
    public EqualizerFragment(MainActivity act) {
        super(act);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);

        CompoundButton eqOn = (CompoundButton) view.findViewById(R.id.pref_eq_on);
        eqOn.setChecked(preference().getBoolean("eq_on", false));
        eqOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored first because applyEqualizer reads "eq_on" back from preferences instead
                // of taking isChecked.
                preference().edit().putBoolean("eq_on", isChecked).commit();
                applyEqualizer();
            }
        });

        // The last argument is the value used when nothing is stored: 16 for every band, and 0 for
        // virtualizer and bass boost.
        bindSlider(view, R.id.pref_eq_fiftyHertz, "eq_fiftyHertz", 16);
        bindSlider(view, R.id.pref_eq_oneThirtyHertz, "eq_oneThirtyHertz", 16);
        bindSlider(view, R.id.pref_eq_threeTwentyHertz, "eq_threeTwentyHertz", 16);
        bindSlider(view, R.id.pref_eq_eightHundredHertz, "eq_eightHundredHertz", 16);
        bindSlider(view, R.id.pref_eq_twoKilohertz, "eq_twoKilohertz", 16);
        bindSlider(view, R.id.pref_eq_fiveKilohertz, "eq_fiveKilohertz", 16);
        bindSlider(view, R.id.pref_eq_twelvePointFiveKilohertz, "eq_twelvePointFiveKilohertz", 16);
        bindSlider(view, R.id.pref_eq_virtualizer, "eq_virtualizer", 0);
        bindSlider(view, R.id.pref_eq_bassBoost, "eq_bassBoost", 0);

        Spinner reverb = (Spinner) view.findViewById(R.id.pref_eq_reverb);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.settings_eq_reverb_entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reverb.setAdapter(adapter);
        // With nothing stored, index 0 selects the first entry of settings_eq_reverb_entries.
        reverb.setSelection(preference().getInt("eq_reverb", 0));
        reverb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The first selection after layout repeats the stored value; it is not applied again.
                if (position != preference().getInt("eq_reverb", 0)) {
                    preference().edit().putInt("eq_reverb", position).commit();
                    applyEqualizer();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /**
     * setProgress runs before the listener is attached, so loading the stored value neither writes
     * it back nor applies it.
     */
    private void bindSlider(View view, int id, final String key, int def) {
        SeekBar slider = (SeekBar) view.findViewById(id);
        slider.setProgress(preference().getInt(key, def));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Called for every step of a drag, so each intermediate value is committed and
                // applied, not only the final one.
                preference().edit().putInt(key, progress).commit();
                applyEqualizer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * A session that is playing or paused gets the stored settings now; a later one gets them when
     * it starts (MediaPlayerService reads "eq_on" once prepared).
     */
    private void applyEqualizer() {
        // Without a player view there is no session to update. The committed values still reach a
        // later session when it starts.
        PlayerView playerView = getMainActivity().getPlayerView();
        if (playerView == null) {
            return;
        }
        MediaPlayerService player = playerView.player();
        // A stopped player is left alone.
        if (player.isPlaying() || player.isPaused()) {
            // With the switch on, every kind of change, whether band, strength or reverb, ends in
            // startEqualizer. With it off, each one ends in stopEqualizer.
            if (preference().getBoolean("eq_on", false)) {
                player.startEqualizer();
            } else {
                player.stopEqualizer();
            }
        }
    }
}
