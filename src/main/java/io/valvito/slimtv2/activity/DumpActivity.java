/*
 * Shows a stream download in the player screen and reacts to the worker's progress callbacks:
 * start, info, status, error and finish. While a download runs, the record action asks
 * WorkerService to stop it. streamFinish uses the requestStop flag to tell a requested stop from
 * an unexpected one, and offers a restart in the latter case. After the download ends, record goes
 * back to MainActivity's behavior and share sends target_path instead. The red record icon blinks
 * on start and info callbacks.
 */
package io.valvito.slimtv2.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.service.WorkerService;
import android.support.v4.lib12.source.Datasource;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;

import java.util.Map;

public class DumpActivity extends MainActivity {

	private int streamId;
	private String tempDir;
	private String target_path;
	private LinearLayout recordSign;
	private boolean requestStop;
	/**
	 * Set once streamFinish runs; it switches recordStream and share away from their in-progress
	 * behavior.
	 */
	private boolean streamFinished;
	private AlertDialog downloadStopDialog;
	private ImageView recRedIcon;
	private Handler recIconBlinkHandler;
	protected boolean recording;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with no parent, so this method does not place the sign in any layout.
		recordSign = (LinearLayout) View.inflate(this, R.layout.rec_sign, null);
		recRedIcon = (ImageView) recordSign.findViewById(R.id.rec_red_icon);
	}
	@Override
	protected void initIntent(){
		// play_url is kept in tempDir, and the stream id is later sent with the stop request.
		tempDir = extras.getString("play_url");
		streamId = extras.getInt("id");
		super.initIntent();
	}
	@Override
	public void recordStream(Datasource ds){
		// While the download runs, recording means stopping: the stop request goes to
		// WorkerService with the same id and url, and requestStop marks the coming streamFinish as
		// expected.
		if(!streamFinished){
			requestStop = true;
			Intent istop = new Intent(this, WorkerService.class);
			istop.putExtra("id", streamId);
			istop.putExtra("action", "stop");
			istop.putExtra("url", extras.getString("url"));
			startService(istop);
		}else{
			super.recordStream(ds);
		}
	}

	public void streamPlay(){
		
	}

	public void streamStart(){
		playerView.setStatus("Download start..");
		blinkRecRedIcon();
	}

	public void streamError(String ex){
		if(playerView!=null){
			playerView.setStatus(ex);
		}
	}

	public void streamFinish(){
		playerView.setButtonStatePause();
		streamFinished = true;

		playerView.getToolbar().getMenu()
				.findItem(R.id.action_record)
				.setIcon(R.drawable.rec_red);
		
		recordSign.setVisibility(View.GONE);
		// A finish that was not requested counts as an interruption. The dialog's action calls
		// recordStream again, which now goes to MainActivity's recordStream because streamFinished
		// is true.
		if(requestStop){
			Toast.makeText(this, "Download finish", Toast.LENGTH_SHORT).show();
			requestStop = false;
		}else{
			Util.createConfirmationDialog(this, "Download stopped", "Click OK for restart download process.",new Runnable() {
				@Override
				public void run() {
					recordStream(getDatasource());
				}
			});
		}
	}

	public void streamInfo(String info){
		
		blinkRecRedIcon();
	}

	public void streamStatus(String status){
		playerView.setStatus(status);
	}

	/**
	 * The handler field doubles as a busy flag. The icon is hidden, shown again after 500 ms, and
	 * the flag is cleared 500 ms later, so calls within that second are ignored.
	 */
	public void blinkRecRedIcon(){
		if(recIconBlinkHandler==null){
			recRedIcon.setVisibility(View.INVISIBLE);
			recIconBlinkHandler = new Handler();
			recIconBlinkHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					recRedIcon.setVisibility(View.VISIBLE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							recIconBlinkHandler = null;
						}
					}, 500);
				}
			}, 500);
		}
	}

	@Override
	public void share(Datasource ds){
		// Once finished, target_path is shared as a video/mp4 stream through a chooser; before
		// that, MainActivity's share is used.
		if(streamFinished){
			Intent shareIntent = new Intent();
			shareIntent.setAction(android.content.Intent.ACTION_SEND);
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(target_path));
			shareIntent.setType("video/mp4");
			startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_using)));
		}else{
			super.share(ds);
		}
	}
	@Override
	public void startMedia(String input, Map<String,String> media_options){
		// Playback goes to App.play rather than to MainActivity's startMedia.
		App.play(this, input, media_options);
	}
}
