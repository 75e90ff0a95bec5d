/*
 * Gives the folder that downloaded wallpapers are saved in, wrapped as an IFile so callers can
 * treat it like a document-tree folder.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import ru.pelvaFen.R;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.sd.SimpleFile;

public class PathHelper {

    /** The folder that downloaded wallpapers go to: Pictures/<app name>, made when missing. */
    public static IFile getDownloadedFolder(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        // When the folder already exists, mkdirs() changes nothing. Its result is not checked.
        dir.mkdirs();
        return new SimpleFile(dir);
    }
}
