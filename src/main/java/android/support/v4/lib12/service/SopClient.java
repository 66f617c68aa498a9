/*
 * Runs a bundled native executable on its own thread, passing it a stream URL and two local ports,
 * and turns its console output into short status strings for a listener. run() starts the process
 * and hands its merged output to a second reader thread. It then blocks until the process exits
 * and reports "Destroyed: <code>". finish() may be called from another thread: it sets the
 * volatile stop flag, destroys the process and closes the reader. The setters must be called
 * before start().
 */
package android.support.v4.lib12.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SopClient extends Thread {
	private static final String TAG = "SopClient";
	private String url;
	/**
	 * Volatile because finish() reads it from another thread while run() assigns it.
	 */
	private volatile Process process;
	protected Context context;
	private BufferedReader stdOut;
	private boolean started;
	protected volatile boolean stop;
	private IListener listener;
	private int serverPort;
	private int clientPort;
	/**
	 * Status tick count, never reset, so it keeps rising across the connecting and buffering
	 * phases.
	 */
	private int counter;
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getClientPort() {
		return clientPort;
	}

	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	public IListener getListener() {
		return listener;
	}

	public void setListener(IListener listener) {
		this.listener = listener;
	}

	@Override
	public void run(){
		// Stays 0 if the process could not be started or waiting was interrupted.
		int exitValue = 0;
		
		try {
			
			ContextWrapper c = new ContextWrapper(context);
	        String dirpath = c.getApplicationInfo().dataDir+"/libs";
	        
	        // Goes through the line parser's fallback branch, so the listener first sees
	        // "Connecting.. 1".
	        setStatus("Connecting...");
	        
			ProcessBuilder builder = new ProcessBuilder(dirpath+"/libffmpeg.1.so", url, String.valueOf(serverPort), String.valueOf(clientPort));
			// Merging stderr into stdout lets the single reader thread drain all output.
			builder.redirectErrorStream(true);
			process = builder.start();			
			// A finish() that came before the process existed destroys it here.
			if (stop) process.destroy();
			stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			// Forward each output line of the process as a status update
			Thread outputWorker = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						while (!stop){
							String line = stdOut.readLine();
							if (line == null){
								break;
							}
							else{
								log(line);
								setStatus(line);
							}
						}
					} 
					catch (IOException e) {
						e.printStackTrace();
					}	
				}
			});

			
			outputWorker.start();
			
			exitValue = process.waitFor();
			
		} 
		catch (IOException e) {
			e.printStackTrace();
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {			
			sendStatus("Destroyed: " + exitValue);
			stop = true;
		}
	}
	
	public void finish() {
		
		log("finish");
		stop = true;
		
		if (process != null){				
			process.destroy();
		}
		
		if (stdOut != null){
			try {
				stdOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}	
	
	protected void setStatus(String line) {
		
		// Example: "SC HEALTH:40" parses to 40, sends "start" once and then "Health 40"; "SC
		// HEALTH:0" sends only "Health 0".
		if (!started && line.startsWith("SC HEALTH")){
			int health = Integer.parseInt(line.replace("SC HEALTH:", ""));
			if (health > 0){
				sendStatus("start");
				started = true;
			}
			
			sendStatus("Health " + health);
		}
		else if (!started && line.contains("Retransmit")){
			sendStatus("start");
			started = true;
		}
		else if (line.startsWith("SO_QUIT")){
			sendStatus("offline");		
		}
		else if (line.startsWith("hook_broker_connect:npeers=")){
			sendStatus(line.replace("hook_broker_connect:npeers=", "Peers: "));
		}
		else if (line.equals("spsc_cleanup")){
			sendStatus("Connection closed");
		}
		else{
			sendStatus((started ? "Buffering.. " : "Connecting.. ") + (++counter));
		}
	}


	protected void sendStatus(String value){
		if (listener != null){
			listener.onStatus(value);
		}
	}
	
	protected void log(String data){
		Log.v(TAG, data);
	}
	
	public interface IListener{
		public void onStatus(String value);
	}
}
