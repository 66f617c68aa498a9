/*
 * Builds an ffmpeg command line and runs it as a child process, reporting progress through an
 * IListener. One of downloadHLS, getHLS or concatHLS must run first to fill command. start then
 * launches the process on a worker thread, which spawns a second thread that forwards each stderr
 * line to onInfo while the first waits for exit. stop asks a running process to finish by writing
 * "q" to its stdin. Errors from any step go through setOnError, which also sets isError and so
 * blocks every later start on the same instance.
 */
package android.support.v4.lib12.libs;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class FFmpeg {

    private static final String TAG="FFmpeg";
    private final Context context;
    private final IListener listener;
    /**
     * Reader over the process's stderr, where ffmpeg writes its log and progress; set by the
     * worker thread in start and read by pipeOutput.
     */
    private BufferedReader stdErr;
    /**
     * True from just after the process starts until its exit is handled; it gates both the reader
     * loop and stop.
     */
    private boolean processActive;
    private int errorLoop = -1;
    /**
     * Argument vector for ProcessBuilder, with the binary path first. It stays empty until a
     * builder method runs; starting with it empty makes ProcessBuilder.start throw
     * IndexOutOfBoundsException, which reaches onError.
     */
    private String [] command=new String[]{};
    private Process process;

    /* 视频使用libx264编码 */
    private boolean libx264Codec;

    /* 转码音频为aac */
    private  boolean audioAAC;

    /**
     * Written only by setOnError and never cleared in this class, so after any failure, including
     * a bad directory in concatHLS, start only reports an error.
     */
    private  boolean isError;

    public boolean isLibx264Codec() {
        return libx264Codec;
    }

    public void setLibx264Codec(boolean libx264Codec) {
        this.libx264Codec = libx264Codec;
    }

    public boolean isAudioAAC() {
        return audioAAC;
    }
    public void setAudioAAC(boolean audioAAC) {
        this.audioAAC = audioAAC;
    }

    /**
     * Callbacks run on whichever thread raises them: onStart and a blocked-start onError on the
     * caller's thread, onReady, onStop and process errors on the first worker, onInfo on the
     * reader thread.
     */
    public interface IListener{
        public void onError(Exception error);
        public void onReady();
        public void onStart();
        public void onStop();
        public void onInfo(String response);
    }

    public FFmpeg(Context context,IListener listener){
        this.context=context;
        this.listener=listener;
    }
    /**
     * Starts process and checks if mFFmpeg process
     * has aborted
     */
    public void start(){
        // onStart fires before the isError check, so a blocked start still reports onStart
        // followed by onError.
        setOnStart();
        if(this.isError){
            setOnError(new Exception("Process cannot started because some errors occurs in earlier process"));
        }else{
            new Thread(new Runnable() {
                public void run() {
                    try{
                        ProcessBuilder builder = new ProcessBuilder(command);
                        process = builder.start();
                        stdErr=new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        // Set before the reader thread starts so its loop condition holds on the
                        // first check.
                        processActive = true;
                        setOnReady();
                        new Thread(new Runnable(){
                            public void run(){ pipeOutput(); }
                        }).start();
                        // Blocks this worker until ffmpeg exits; the finally block then closes the
                        // reader, which ends pipeOutput if it is still reading.
                        process.waitFor();
                    }catch (Exception e){
                        e.printStackTrace();
                        setOnError(e);
                    }finally {
                        try {
                            if(stdErr != null){
                                log("Close writer");
                                stdErr.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // onStop fires on every path out of the try, including a failed launch,
                        // and before processActive is cleared.
                        setOnStop();
                        processActive = false;
                        log("Destroy process");
                        if(process!=null)
                        process.destroy();
                    }
                }
            }).start();
        }
    }

    /**
     * Sends 'q' to FFmpeg process
     */
    public void stop(){
        log("request stop");
        // Does nothing before the process is ready or after it has ended. ffmpeg treats "q" on
        // stdin as a request to finish, so it closes its output and exits, which then runs the
        // cleanup in start.
        if(processActive && process !=null){
            try {
                log("send signal stop");
                process.getOutputStream().write("q\n".getBytes());
                log("flush...");
                process.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads FFmpeg's error stream and reports each line as info
     */
    private void pipeOutput(){
        try{
            String line;
            // The loop ends at end of stream, when processActive turns false, or when the reader
            // is closed under it, which makes readLine throw into the catch below. The 200 ms
            // sleep per line slows forwarding, so lines can queue in the pipe.
            while (processActive && (line = stdErr.readLine()) != null){
                setOnInfo(line);
                log(line);
                Thread.sleep(200);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * @param url  直播源
     * @param HTTPHeader HTTP Header
     * @param output m3u8文件
     */
    public void downloadHLS(String url,Map<String, String> HTTPHeader, String output) {
        // The binary path is the app's data directory plus /libs/libffmpeg.0.so; nothing here
        // checks that the file exists, so a missing binary only shows when start fails.
        ContextWrapper c    = new ContextWrapper(context);
        String dirpath      = c.getApplicationInfo().dataDir+"/libs";
         ArrayList<String> cmd = new ArrayList<>();

        cmd.add(dirpath+"/libffmpeg.0.so");

          /*HLS http/header*/
        if (HTTPHeader!=null){
            Set<String> keys = HTTPHeader.keySet();
            for (String key : keys) {
                // Each map entry becomes an option pair placed before -i, so ffmpeg applies it to
                // the input: key "headers" gives "-headers" followed by its value. Pairs follow
                // the map's iteration order.
                cmd.add("-"+key);
                cmd.add(HTTPHeader.get(key));
            }
        }

          /* TS视频正常读取取舍  LOCAL,Ace */
        if (url.startsWith("file://")||url.startsWith("/")|| url.contains("/ace/")){
            // -re makes ffmpeg read the input at its native frame rate rather than as fast as
            // possible; chosen for local paths and URLs containing /ace/.
            cmd.add("-re");
        }

          /* INPUT */
        cmd.add("-i");
        cmd.add(url);

          /*实验功能*/
        cmd.add("-strict");
        // -strict -2 lets ffmpeg use encoders marked experimental.
        cmd.add("-2");


          /* OUTPUT */
        cmd.add("-f");
        cmd.add("hls");

          /* CODEC */

          /* 转换加速.无加速 */
        if(audioAAC||libx264Codec) {
            cmd.add("-c:v");
            cmd.add(libx264Codec? "libx264" : "copy");
            cmd.add("-c:a");
            cmd.add(audioAAC? "aac": "copy");
        }else{
            cmd.add("-c");
            cmd.add("copy");
        }

        // Playlists and /ace/ or /sop/ sources get dump_extra, which adds codec headers to
        // packets. Other inputs get h264_mp4toannexb with -flags -global_header, converting H.264
        // to the start-code form MPEG-TS segments carry.
        if(url.toLowerCase().endsWith(".m3u8")||url.contains("/ace/")|| url.contains("/sop/")){
            cmd.add("-bsf:v");
            cmd.add("dump_extra");
        }else{
            cmd.add("-bsf:v");
            cmd.add("h264_mp4toannexb");
            cmd.add("-flags");
            cmd.add("-global_header");
        }

        // The preset only takes effect when libx264 is encoding; with copy nothing reads it.
        cmd.add("-preset");
        cmd.add("veryfast");

        cmd.add("-hls_time");
        // Target segment length in seconds for the HLS muxer.
        cmd.add("10");

          /*OUTPUT M3U8*/
        cmd.add(output);

        // Only stores the arguments; start must be called to run them.
        command = cmd.toArray(new String[cmd.size()]);
    }

    /**
     * Builds the same command as downloadHLS; only the place of -f hls differs, and both places
     * come after -i and before the output, so it applies to the output either way.
     */
    public void getHLS(String url,Map<String, String> HTTPHeader, String output) {
        ContextWrapper c    = new ContextWrapper(context);
        String dirpath      = c.getApplicationInfo().dataDir+"/libs";
        ArrayList<String> cmd = new ArrayList<>();

        cmd.add(dirpath+"/libffmpeg.0.so");

        /*HLS http/header*/
        if (HTTPHeader!=null){
            Set<String> keys = HTTPHeader.keySet();
            for (String key : keys) {
                cmd.add("-"+key);
                cmd.add(HTTPHeader.get(key));
            }
        }

        /* TS视频正常读取取舍  LOCAL,Ace */
        if (url.startsWith("file://")||url.startsWith("/")|| url.contains("/ace/")){
            cmd.add("-re");
        }

        cmd.add("-i");
        cmd.add(url);

        cmd.add("-strict");
        cmd.add("-2");

        if(audioAAC||libx264Codec) {
            cmd.add("-c:v");
            cmd.add(libx264Codec ? "libx264" : "copy");
            cmd.add("-c:a");
            cmd.add(audioAAC ? "aac" : "copy");
        }else{
            cmd.add("-c");
            cmd.add("copy");
        }

        cmd.add("-f");
        cmd.add("hls");

        if(url.toLowerCase().endsWith(".m3u8")||url.contains("/ace/")|| url.contains("/sop/")){
            cmd.add("-bsf:v");
            cmd.add("dump_extra");
        }else{
            cmd.add("-bsf:v");
            cmd.add("h264_mp4toannexb");
            cmd.add("-flags");
            cmd.add("-global_header");
        }

        cmd.add("-preset");
        cmd.add("veryfast");

        cmd.add("-hls_time");
        cmd.add("10");

        cmd.add(output);

        command = cmd.toArray(new String[cmd.size()]);
    }

    /**
     * 合并文件
     */
    public void concatHLS(String path,String output)  {
        // Errors here go through the listener and set isError, so a following start fails rather
        // than running whatever command was stored before.
        File dir = new File(path);
        if(!dir.exists()){
            this.setOnError(new Exception("Directory does not exist"));
        }else if(!dir.isDirectory()){
            this.setOnError(new Exception("Source is not directory"));
        }else{

            // Only names ending in ".ts" match, case-sensitively. Entries are written in the order
            // ffmpeg wrote them, by the number in the name: play0.ts, play1.ts, ... play10.ts.
            final File [] flist = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getAbsolutePath().endsWith(".ts");
                }
            });
            // listFiles returns null if the directory cannot be read. The comparator keeps only
            // digits and prefixes "0" so a name without digits parses as 0: seg7.ts gives 7 and
            // seg12.ts gives 12. A name whose digits exceed a long makes parseLong throw
            // NumberFormatException.
            Arrays.sort(flist, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(Long.parseLong("0" + a.getName().replaceAll("\\D", "")),
                            Long.parseLong("0" + b.getName().replaceAll("\\D", "")));
                }
            });

            // The list is written into the segment directory and overwritten on each call; its
            // name does not end in .ts, so it never lists itself.
            File list = new File(path+"/list.ffcat");
            StringBuilder build = new StringBuilder();
            build.append("ffconcat version 1.0\n");
            for(File f:flist){
                // Absolute paths are written, which the concat demuxer accepts only because of
                // -safe 0 below.
                build.append("file "+f.getAbsolutePath()+"\n");
            }

            FileOutputStream outputStream= null;
            try {
                outputStream = new FileOutputStream(list);
                outputStream.write(build.toString().getBytes());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                setOnError(e);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                setOnError(e);
                return;
            }finally {
                if(outputStream!=null)
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            ContextWrapper c    = new ContextWrapper(context);
            String dirpath      = c.getApplicationInfo().dataDir+"/libs";
            ArrayList<String> cmd = new ArrayList<>();

            cmd.add(dirpath+"/libffmpeg.0.so");

            cmd.add("-f");
            cmd.add("concat");

            cmd.add("-safe");
            cmd.add("0");

            cmd.add("-i");
            cmd.add(list.getAbsolutePath());

            cmd.add("-c");
            // Stream copy joins the segments without re-encoding, so they must share codecs and
            // parameters.
            cmd.add("copy");

            cmd.add(output);

            command = cmd.toArray(new String[cmd.size()]);
        }
    }

    private void setOnStart(){
        log("start");
        if(this.listener!=null)
            this.listener.onStart();
    }

    private void setOnReady(){
        log("ready");
        if(this.listener!=null)
            this.listener.onReady();
    }

    private void setOnError(Exception ex){
        // Set before the callback, so a listener that calls start from onError is already blocked.
        isError=true;
        log("error:" + ex.getMessage());
        if(this.listener!=null)
            this.listener.onError(ex);
    }

    private void setOnStop(){
        log("stop");
        if(this.listener!=null)
            this.listener.onStop();
    }

    private void setOnInfo(String info){
        log("info:"+info);
        if(this.listener!=null)
            this.listener.onInfo(info);
    }

    private void log(String s){
        Log.v(TAG, s);
    }
}
