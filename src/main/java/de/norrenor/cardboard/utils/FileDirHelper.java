package de.norrenor.cardboard.utils;

import android.content.Context;
import android.os.Environment;

import de.norrenor.cardboard.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The folders the app keeps its models in.
 */
public class FileDirHelper {

    /**
     * The app's private folder of model folders, made if missing.
     */
    public static File getDirSimulations(Context context) {
        return context.getDir("simulations", Context.MODE_PRIVATE);
    }

    /**
     * The download folder in external storage, named by R.string.download_temp, made if missing.
     * Downloads are saved and unpacked here before they move into the simulations folder.
     */
    public static File getDirTemporary(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.download_temp));
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Copies a file, or a folder with everything in it, to target.
     */
    public static void copyDir(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            for (String child : source.list()) {
                copyDir(new File(source, child), new File(target, child));
            }
        } else {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
        }
    }
}
