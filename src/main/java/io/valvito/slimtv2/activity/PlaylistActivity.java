/*
 * Runs MainActivity's setup unchanged and then writes a start message through log().
 */
package io.valvito.slimtv2.activity;

import android.os.Bundle;

import io.valvito.slimtv2.MainActivity;

public class PlaylistActivity extends MainActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		log("PlaylistActivity start");
	}
}
