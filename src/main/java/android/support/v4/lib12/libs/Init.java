/*
 * Prepares native libraries on the device: it compares a stored library version with currentLibs
 * and wipes the library directory when the stored one is lower. Once the Vitamio libraries check
 * out, it copies a raw resource into the library directory and marks files executable with chmod.
 * init must run before copyLib or copyFileToLibs, since it sets the static context they open the
 * resource with and the nativeDirPath they write to. exec runs a command, waits for it and returns
 * its combined output.
 */
package android.support.v4.lib12.libs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.lib12.R;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.ContextUtils;
import io.vov.vitamio.utils.IOUtils;
import io.vov.vitamio.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Init {
    /**
     * Set by init; without it, opening the raw resource in copyFileToLibs fails and the method
     * returns null.
     */
    private static Context  context;
    /**
     * Version of the bundled libraries; raising it makes checkLibs wipe the library directory once
     * on each device whose stored "libs_ver" is lower.
     */
    public  static int currentLibs=4;
    public  static String nativeDirPath;

    /* 保持原库中文件一致 进行更新 和升级 */
    public static void checkLibs(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as 0, so with currentLibs at 4 a first run always clears.
        int devLibs=pref.getInt("libs_ver",0);

        if(devLibs<currentLibs){
            // Set here only when clearing; init replaces it right after with
            // Vitamio.getLibraryPath().
            nativeDirPath = ContextUtils.getDataDir(context) + "libs/";
            clearLibs();
            // commit writes synchronously, so the new version is stored before copying begins.
            pref.edit().putInt("libs_ver",currentLibs).commit();
        }
    }

    private static void clearLibs(){
        File libsFolder = new File(nativeDirPath);
        if(!libsFolder.exists()) return;
        File [] files = libsFolder.listFiles();

        // Only direct children are deleted; a subdirectory that is not empty stays, since
        // File.delete fails on it.
        for(File f:files){
            f.delete();
        }
    }

    public static boolean init(Activity context){
        Init.context=context;
        checkLibs(context);
        // If Vitamio's libraries do not check out, false is returned and nothing is copied.
        if (!LibsChecker.checkVitamioLibs(context))
            return false;
        nativeDirPath = Vitamio.getLibraryPath();
        copyLib();
        return true;
    }

    public static void copyLib(){
        copyFileToLibs(R.raw.libffmpeg, "libffmpeg.1.so");
        // The chmod output that exec returns is not read here.
        exec(new String[]{"chmod","755",nativeDirPath + "libffmpeg.0.so"});
    }


    private static String copyFileToLibs(int rawId, String name) {
        File f = new File(nativeDirPath+name);
        // An existing file is kept as is. A newer resource is only copied after clearLibs removes
        // the old file. null is returned both for a kept file and for a failed copy.
        if(f.exists()){
            return null;
        }else {
            InputStream ins = null;
            BufferedInputStream in=null;
            FileOutputStream out=null;
            String path=nativeDirPath+name;
            byte [] buffer = new byte[1024];
            try {
                //如果文件夹不存在， 则创建文件夹
                File dir = new File(nativeDirPath);
                if (dir.exists()) {
                    if (! dir.isDirectory()) {
                        //文件夹已存在，但类型不对， 删除文件夹
                        dir.delete();

                    }
                }
                //文件夹不存在， 则创建
                if(!dir.exists()) {
                    dir.mkdirs();
                }

                f = new File(path);
                if (f.exists()) {
                    if (!f.isFile()) {
                        //文件已存在，但类型不对， 删除文件
                        f.delete();
                    }
                }
                //如果文件不存在， 则创建文件
                if(!f.exists()) {
                    f.createNewFile();
                }
            } catch (Exception e) {
                Log.e("loadLib", e);
            }

            try {

                ins = context.getResources().openRawResource(rawId);//得到资源中的Raw数据流
                in=new BufferedInputStream(ins);
                out=new FileOutputStream(path);//得到输出文件的流

                int len;
                while((len = in.read(buffer))!= -1) {
                    out.write(buffer, 0, len);
                }

                // Marks the copied file executable so it can be run as a child process.
                exec(new String[]{"chmod","755",path});

            } catch (Exception e) {
                Log.e("loadLib", e);
                // A partial copy would be kept by the exists check above on every later run.
                new File(path).delete();
                return null;
            } finally {
                IOUtils.closeSilently(out);
                IOUtils.closeSilently(in);
                IOUtils.closeSilently(ins);
            }
            return path;
        }
    }

    /**
     * 执行命令并返回其输出
     */
    public static String exec(String[] command) {
        StringBuffer output = new StringBuffer();

        try {
            ProcessBuilder b=new ProcessBuilder(command);
            // With stderr merged, reading the one input stream collects all the output.
            b.redirectErrorStream(true);//错误输出合并到标准输出
            Process p = b.start();//执行一个系统命令
            p.waitFor();

            BufferedReader reader =new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            while ((line = reader.readLine())!= null) {
                output.append(line + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure the text collected so far, possibly empty, is returned instead of an
        // exception.
        return output.toString();
    }

}
