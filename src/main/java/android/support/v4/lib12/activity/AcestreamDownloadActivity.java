/*
 * Shows an info text, a button and a progress bar, and downloads a package file when the button is
 * pressed. download() requests the file from a URL in the default shared preferences, with a
 * built-in fallback, and writes it to a fixed path in the public Downloads directory. Progress
 * callbacks move the bar. The completion callback switches to the UI thread and either offers a
 * retry dialog or hands the finished file to the system with an install intent. The button stays
 * disabled from the click until that completion callback runs.
 */
package android.support.v4.lib12.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.lib12.R;
import android.support.v4.lib12.helper.Util;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.File;

public class AcestreamDownloadActivity extends ActionBarActivity {
	private static final String TAG = "AcestreamDownloadActivity";
	private TextView info;
	private Button button;
	private ProgressBar progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acestream_download);
		info = (TextView) findViewById(R.id.info);
		button = (Button) findViewById(R.id.button);
		progress = (ProgressBar) findViewById(R.id.progressbar);
		Intent intent = getIntent();
		// The optional "info" extra replaces the text from the layout; without it the layout's own
		// text stays.
		if(intent.hasExtra("info"))
			info.setText(intent.getStringExtra("info"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button stops a second download from starting while one runs; only
				// the completion callback turns it back on.
				button.setEnabled(false);
				progress.setProgress(0);
				download();
			}
		});
	}

	private void download() {
		log("Download start");
		// Each run writes to the same path, so a retry or a later press reuses the same file name.
		final String target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +"/AceStream-3.0.6.apk";
		final File targetFile = new File(target);
		// A file left by an earlier run is removed first, so the file that is opened later comes
		// only from this download.
		if(targetFile.exists())
			targetFile.delete();
		// The "acestream-download-url" preference, if set, replaces the built-in URL; the request
		// is a plain GET.
		AsyncHttpRequest req = new AsyncHttpRequest(Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("acestream-download-url", "https://downloads.example/AceStream-3.0.6.apk?dl=1")), "GET");
		AsyncHttpClient.getDefaultInstance().executeFile(req, target, new AsyncHttpClient.FileCallback() {
			@Override
			public void onCompleted(final Exception e, AsyncHttpResponse source, File result) {
				log("Download finish");
				// The views are touched only inside runOnUiThread, because the completion callback
				// is not assumed to arrive on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						button.setEnabled(true);
						if(e != null) {
							log("Download error: " + e.getMessage());
							// The retry action calls download() again, which deletes whatever was
							// written and starts from zero.
							Util.createRetryDialog(AcestreamDownloadActivity.this, "Error", e.getMessage(), new Runnable() {
								@Override
								public void run() {
									download();
								}
							}).show();
						}
						else {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The package-archive MIME type tells the system to open the file with
							// the package installer.
							intent.setDataAndType(Uri.fromFile(targetFile), "application/vnd.android.package-archive");
							// FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							startActivity(intent);
						}
					}
				});
			}
			@Override
			public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
				super.onProgress(response, downloaded, total);
				log("Progress: " + downloaded + "/" + total);
				// The max is reset on every callback so the bar follows the reported total; for
				// example, 5,000,000 of 20,000,000 bytes fills a quarter of the bar.
				progress.setMax((int)total);
				progress.setProgress((int)downloaded);
			}
		});
	}

	private void log(String s) {
		Log.v(TAG, s);
	}
}
