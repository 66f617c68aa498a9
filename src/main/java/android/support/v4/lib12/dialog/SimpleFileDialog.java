package android.support.v4.lib12.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file-open dialog: lists the folders and files of a folder, starting at external storage, with
 * ".." to go up. A tap on a folder opens it; a tap on a file hands its absolute path to the listener.
 */
public class SimpleFileDialog {

    public interface SimpleFileDialogListener {
        void onChosenDir(String absPath);
    }

    private final Context context;
    private final SimpleFileDialogListener listener;

    /**
     * selectType names the mode; the app opens files only ("FileOpen..").
     */
    public SimpleFileDialog(Context context, String selectType, SimpleFileDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void chooseFile_or_Dir() {
        show(Environment.getExternalStorageDirectory());
    }

    private void show(final File dir) {
        final List<File> entries = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add("..");
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            // Folders first, then files.
            for (File f : children) {
                if (f.isDirectory()) {
                    entries.add(f);
                    names.add(f.getName() + "/");
                }
            }
            for (File f : children) {
                if (!f.isDirectory()) {
                    entries.add(f);
                    names.add(f.getName());
                }
            }
        }

        new AlertDialog.Builder(context)
                .setTitle(dir.getAbsolutePath())
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File chosen = entries.get(which);
                        if (chosen.isDirectory()) {
                            show(chosen);
                        } else {
                            listener.onChosenDir(chosen.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
