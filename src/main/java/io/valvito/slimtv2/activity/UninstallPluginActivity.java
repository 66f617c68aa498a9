/*
 * Removes an installed plugin whose package name is the intent's data string. onCreate checks that
 * the package directory lies inside the plugin path and holds app.js. It then evaluates app.js in
 * a JSEngine to read the title and icon for display, and wires the buttons. OK deletes the
 * directory and the plugin's Data records on a background thread, then shows a toast and finishes
 * on the UI thread.
 */
package io.valvito.slimtv2.activity;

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

import com.koushikdutta.ion.Ion;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;

import java.io.File;
import java.io.IOException;

public class UninstallPluginActivity extends ActionBarActivity {
	private JSEngine jsEngine;
	private Button ok;
	private Button cancel;
	private String pluginTitle;
	private TextView title;
	private ImageView icon;
	private String pluginIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uninstall_plugin);
		
		icon = (ImageView) findViewById(R.id.icon);
		title = (TextView) findViewById(R.id.title);
		cancel = (Button) findViewById(R.id.cancel);
		ok = (Button) findViewById(R.id.ok);
		
		final String pluginPackage = getIntent().getDataString();
		if(pluginPackage == null){
			Toast.makeText(this, "Unknown plugin", Toast.LENGTH_LONG).show();
			finish();
		}else{
			final File pluginApp = new File(App.getPluginPath(this)+"/"+pluginPackage+"/app.js");
			// Both tests are needed: app.js must exist, and the package path must resolve strictly
			// below the plugin path because OK deletes that directory. An empty name or one using
			// .. is refused.
			if(!pluginApp.exists() || !isInside(new File(App.getPluginPath(this)), new File(App.getPluginPath(this)+"/"+pluginPackage))){
				Toast.makeText(this, "Plugin not found", Toast.LENGTH_LONG).show();
				finish();
			}else{
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
				jsEngine = new JSEngine(this);
				// The script runs with this activity as its Activity global, and getTitle and
				// getIcon are read back as strings. Any Throwable from loading or reading ends the
				// screen with a toast.
				jsEngine.setGlobal("Activity",this);
				try {
					jsEngine.evalFileOrUrl(pluginApp.getAbsolutePath());
					pluginTitle = jsEngine.getString("getTitle");
					pluginIcon = jsEngine.getString("getIcon");
				} catch (Throwable ex) {
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				title.setText(pluginTitle);
				Ion.with(this).load(pluginIcon).intoImageView(icon);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new AsyncTask(){
							@Override
							protected Object doInBackground(Object[] objects) {

								// A failure while removing the records is only printed, so the
								// success toast still appears once the directory delete has run.
								File dir = new File(App.getPluginPath(UninstallPluginActivity.this)+"/"+pluginPackage);
								Util.delete(dir);
								try {
									Data.remove(Query.instance("plugin").equal("package", pluginPackage).find());
								} catch (Exception e) {
									e.printStackTrace();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(UninstallPluginActivity.this,
												"Plugin "+pluginTitle+" uninstalled",
												Toast.LENGTH_LONG
										).show();
										finish();
									}
								});
								return null;
							}
						}.execute();

					}
				});
			}
		}
	}

	/**
	 * Same canonical-path test as at install: the child must begin with the base and a separator
	 * and be longer than that prefix. The base itself counts as outside, as does a path that
	 * cannot be resolved.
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
}
