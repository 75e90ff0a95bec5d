package ru.pelvaFen.sd;

import android.support.v4.provider.DocumentFile;

/**
 * A folder that wallpapers are written to: on the file system or as a document tree.
 */
public interface IFile {

    /** The folder's location, for the log. */
    String getDir();

    /** The file of that name in the folder; null or a missing file when there is none. */
    DocumentFile getFile(String name);
}
