package android.support.v4.lib12.activity;

import android.content.Intent;

public interface IActivityResultCallback {
	/**
	 * Called like onActivityResult().
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	void onActivityResultCallback(int requestCode, int resultCode, Intent data);

}
