/*
 * Installs a plugin from a zip archive whose location is the intent's data. onCreate downloads the
 * archive with Ion into a cache file named by a random UUID, unzips a copy into a sibling _temp
 * directory, reads package.json and shows the title, version, description, icon and banner.
 * Pressing OK unzips the downloaded archive, on a background thread, into the plugin directory
 * named by the package field. It then replaces the plugin's Data record, clears both cache items
 * and closes. Failures show a toast and finish the activity.
 */
package io.valvito.slimtv2.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.libs.js.JSEngine;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginInstallActivity extends ActionBarActivity {

	private JSEngine jsEngine;
	private TextView description;
	private String pluginDescription;
	private File tempFile;
	private String hash;
	private ImageView icon;
	private TextView title;
	private String pluginTitle;
	private TextView version;
	private String pluginVersion;
	private ImageView banner;
	private String pluginBanner;
	private String pluginIcon;
	private File filesDir;
	private JSONObject pluginJson;
	private String pluginPackage;
	private Button ok;
	private Button cancel;
	/**
	 * Set when the loading dialog is cancelled, so a download callback that still arrives does
	 * nothing.
	 */
	private boolean cancelled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plugin_install);

		// The previous default handler is captured first, so the replacement can close this screen
		// and still hand the exception on.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				finish();
				// the default handler reports the crash and ends the process
				defaultHandler.uncaughtException(thread, ex);
			}
		});
		
		icon = (ImageView) findViewById(R.id.icon);
		title = (TextView) findViewById(R.id.title);
		version = (TextView) findViewById(R.id.version);
		banner = (ImageView) findViewById(R.id.banner);
		description = (TextView) findViewById(R.id.description);
		cancel = (Button) findViewById(R.id.cancel);
		ok = (Button) findViewById(R.id.ok);
		
		// The random name keeps the cache file and its _temp directory apart from those of other
		// installs.
		hash = UUID.randomUUID().toString();
		tempFile = new File(getCacheDir().getAbsolutePath()+"/"+hash);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AsyncTask(){
					@Override
					protected Object doInBackground(Object[] objects) {
						// Runs off the UI thread, so each toast and the final clear and finish are
						// posted with runOnUiThread. An existing plugin directory is deleted
						// through Util.delete before unzipping, and a missing one is created.
						File pluginDir = new File(App.getPluginPath(PluginInstallActivity.this)+"/"+pluginPackage);
						if(pluginDir.exists()){
							Util.delete(pluginDir);
						}else{
							pluginDir.mkdir();
						}
						try {
							// The downloaded archive is unzipped again here rather than copied
							// from filesDir. The old records for this package are removed and a
							// new one saved only after the unzip succeeds, so a failed unzip
							// leaves the records untouched.
							Util.unzip(tempFile, pluginDir);
							// the Installed list reads these records
							Data.remove(Query.instance("plugin").equal("package", pluginPackage).find());
							Data plugin = new Data("plugin");
							plugin.put("package", pluginPackage);
							plugin.put("title", pluginTitle);
							plugin.put("subtitle", pluginVersion);
							plugin.put("version", pluginVersion);
							plugin.put("description", pluginDescription);
							plugin.put("developer", pluginDeveloper);
							plugin.put("icon", pluginIcon);
							plugin.put("banner", pluginBanner);
							plugin.put("website", pluginWebsite);
							plugin.put("email", pluginEmail);
							plugin.save();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(PluginInstallActivity.this, "Success installing plugin "+pluginTitle, Toast.LENGTH_LONG).show();
								}
							});
						} catch (final Exception e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(PluginInstallActivity.this,e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
							e.printStackTrace();
						}finally {
							// Runs after success or failure, so the cache file and the extraction
							// directory are removed and the screen closes either way.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									clear();
									finish();
								}
							});

						}
						return null;
					}
				}.execute();
			}
		});
		// The data string is the archive's location and is passed straight to Ion.
		String path = getIntent().getDataString();
		if(path==null){
			Toast.makeText(this, "File not found", Toast.LENGTH_LONG).show();
			finish();
		}else{
			// Cancelling the dialog finishes the activity but does not stop the download.
			final ProgressDialog dialog = ProgressDialog.show(this,"Get Files","Loading...",true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelled = true;
					finish();
				}
			});
			Ion.with(this).load(path).write(tempFile).setCallback(new FutureCallback<File>() {
				@Override
				public void onCompleted(Exception e, File result) {
					if(cancelled) return;
					dialog.dismiss();
					if (e != null) {
						e.printStackTrace();
						Toast.makeText(PluginInstallActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						finish();
					} else {
						// package.json is read from a separate extraction, so tempFile stays a
						// whole archive for the later install step.
						filesDir = new File(getCacheDir().getAbsolutePath()+"/"+hash+"_temp");
						filesDir.mkdir();
						try {
							Util.unzip(result,filesDir);
						} catch (IOException e1) {
							Toast.makeText(PluginInstallActivity.this, e1.getMessage(), Toast.LENGTH_LONG).show();
							e1.printStackTrace();
							clear();
							finish();
							return;
						}
						// Only the presence of package.json at the archive root is checked here.
						if(!new File(filesDir.getAbsolutePath()+"/package.json").exists()){
							Toast.makeText(PluginInstallActivity.this, "Invalid plugin file", Toast.LENGTH_LONG).show();
							clear();
							finish();
						}else{
							try {
								pluginJson = new JSONObject(readText(new File(filesDir.getAbsolutePath()+"/package.json")));
								// Missing string fields become empty strings and missing events
								// become an empty array. An events value that is not an array
								// makes getJSONArray throw, and the package is rejected.
								pluginTitle = pluginJson.has("title") ? pluginJson.getString("title") : "";
								pluginIcon = pluginJson.has("icon") ? pluginJson.getString("icon") : "";
								pluginVersion = pluginJson.has("version") ? pluginJson.getString("version") : "";
								pluginBanner = pluginJson.has("banner") ? pluginJson.getString("banner") : "";
								pluginDescription = pluginJson.has("description") ? pluginJson.getString("description") : "";
								pluginPackage = pluginJson.has("package") ? pluginJson.getString("package") : "";
								pluginDeveloper = pluginJson.has("developer") ? pluginJson.getString("developer") : "";
								pluginWebsite = pluginJson.has("website") ? pluginJson.getString("website") : "";
								pluginEmail = pluginJson.has("email") ? pluginJson.getString("email") : "";
								pluginEvents = pluginJson.has("events") ? pluginJson.getJSONArray("events") : new JSONArray();
							} catch (JSONException e1) {
								e1.printStackTrace();
								Toast.makeText(PluginInstallActivity.this, "Error parsing package file", Toast.LENGTH_LONG).show();
								clear();
								finish();
								return;
							}
							String pluginPath = App.getPluginPath(PluginInstallActivity.this);
							// The package name decides which directory the OK step deletes and
							// unzips into, so it must resolve to a real subdirectory of the plugin
							// path. An empty package resolves to the plugin path itself, a value
							// climbing out with .. resolves elsewhere, and both are rejected.
							if(!isInside(new File(pluginPath), new File(pluginPath+"/"+pluginPackage))){
								Toast.makeText(PluginInstallActivity.this, "Invalid plugin file", Toast.LENGTH_LONG).show();
								clear();
								finish();
								return;
							}
							title.setText(pluginTitle);
							description.setText(pluginDescription);
							version.setText(pluginVersion);
							// Icon and banner are loaded by Ion from the values given in
							// package.json.
							Ion.with(PluginInstallActivity.this).load(pluginIcon).intoImageView(icon);
							Ion.with(PluginInstallActivity.this).load(pluginBanner).intoImageView(banner);
						}
					}
				}
			});
		}
	}
	/**
	 * Deletes the downloaded archive and, once it has been created, the extraction directory; it
	 * works whether or not either item exists.
	 */
	private void clear() {
		if(tempFile.exists()) tempFile.delete();
		if(filesDir != null && filesDir.exists()){
			Util.delete(filesDir);
		}

	}

	/**
	 * Compares canonical paths, which resolves .. and symbolic links. The child must start with
	 * the base plus a separator and be longer than that prefix. For base /data/plugins (13 chars)
	 * and child /data/plugins/abc (17 chars), the prefix /data/plugins/ matches and 17 > 14, so
	 * the child is inside. A child equal to the base fails both tests, and a path that cannot be
	 * resolved counts as outside.
	 */
	private static boolean isInside(File base, File child) {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			return childPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)
					&& childPath.length() > basePath.length() + 1;
		} catch (IOException e) {
			return false;
		}
	}

	// Reads the whole file as UTF-8; an unreadable file yields an empty string.
	private static String readText(File file) {
		// The buffer is sized from the file length at this moment, cast to int.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int offset = 0;
			int read;
			// Stops when the buffer is full or read reports end of stream. Only the offset bytes
			// actually read are decoded, so a file that shrank gives shorter text.
			while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
				offset += read;
			}
			return new String(data, 0, offset, "UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Developer, website and email are written into the Data record on install; events is parsed
	 * as a JSON array.
	 */
	private String pluginDeveloper;
	private String pluginWebsite;
	private String pluginEmail;
	private JSONArray pluginEvents;
}
