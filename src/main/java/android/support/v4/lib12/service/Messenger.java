/*
 * Wraps a broadcast receiver that listens for one action (gate) and hands each matching intent to
 * overridable onMessage hooks. start() builds a fresh receiver and registers it on context, so
 * gate and context must be set before it is called; stop() unregisters it. The key names and the
 * info code match the bundles WorkerService.broadcast sends.
 */
package android.support.v4.lib12.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

public class Messenger {

	public static final String KEY_ID = "XID";
	public static final String KEY_WHAT = "WHAT";
	public static final String KEY_DATA = "DATA";
	
	public static final int VALUE_INFO = -778;
	
	protected String gate;
	protected String target;
	protected Context context;
	protected BroadcastReceiver receiver;
	
	public Messenger(){
		
	}
	
	public String getId(){
		return null;
	}

	/**
	 * True only for an info broadcast addressed to xid; the extras check comes first, so an intent
	 * without extras returns false.
	 */
	public static boolean isInfo(String xid, Intent intent){
		return intent.getExtras() != null &&
				intent.hasExtra(Messenger.KEY_WHAT) &&
				intent.getIntExtra(Messenger.KEY_WHAT, 0) == Messenger.VALUE_INFO && 
				intent.hasExtra(Messenger.KEY_ID) &&
				intent.getStringExtra(Messenger.KEY_ID).equals(xid);
	}
	
	public static String getData (Intent i){
		return i.hasExtra(KEY_DATA) ? i.getStringExtra(KEY_DATA) : "";
	}
	
	public void onMessage(int what, Bundle data){
	}
	
	public void onMessage(int what, String data){
	}
	
	public void init(){
		receiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {	
				
				Bundle extra = intent.getExtras();
				if (extra != null){
					// A null target accepts every sender, and an intent carrying no id is accepted
					// too.
					if (target == null || 
							!intent.hasExtra(KEY_ID) ||
							intent.getStringExtra(KEY_ID).equals(target)){
						if (extra.containsKey(KEY_DATA)){
							// A string payload takes priority; the what code reads as 0 when it is
							// absent.
							onMessage(extra.getInt(KEY_WHAT), extra.getString(KEY_DATA));
						}
						else{
							onMessage(extra.getInt(KEY_WHAT), extra);
						}
					}
				}
			}
		};
	}
	
	public void start(){
		init();
		IntentFilter filter = new IntentFilter(gate);
		// From Android 13 an export flag is required, and NOT_EXPORTED limits delivery to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else{
			context.registerReceiver(receiver, filter);
		}
	}
	
	public void stop(){	
		try{
			context.unregisterReceiver(receiver);
		}
		catch (IllegalArgumentException ex){
			ex.printStackTrace();
		}
	}
}
