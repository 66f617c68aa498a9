package io.valvito.slimtv2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.valvito.slimtv2.R;

/**
 * Settings of the media server, under the keys MediaServer and DownloadService read. The port is
 * stored when the screen is left, so the server restarts once rather than on every key.
 */
public class ServerFragment extends ToolbarFragment {

    private EditText portText;

    public ServerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server, container, false);

        bindSwitch(view, R.id.pref_server_on, "server_on", false);
        bindSwitch(view, R.id.pref_server_allow_files, "server_allow_files", true);
        bindSwitch(view, R.id.pref_server_allow_playlists, "server_allow_playlists", true);
        bindSwitch(view, R.id.pref_server_allow_favorites, "server_allow_favorites", true);

        portText = (EditText) view.findViewById(R.id.pref_server_port);
        portText.setText(preference().getString("server_port", "7777"));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveText("server_port", portText, "7777");
    }
}
