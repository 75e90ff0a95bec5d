/*
 * Puts a DocumentFile folder behind IFile, so code that writes wallpapers can use a document tree
 * the same way as a file-system folder. It also holds the shared file-name rule for wallpapers.
 */
package ru.pelvaFen.sd;

import android.support.v4.provider.DocumentFile;

/**
 * A folder given as a document tree.
 */
public class DocFIle implements IFile {

    private final DocumentFile mDir;

    public DocFIle(DocumentFile dir) {
        mDir = dir;
    }

    /**
     * The names of wallpaper files that may be moved: at most one leading word character, then
     * 1 to 9 digits, then ".jpg"; the rule of StorageHelper.copyFolderWithDeleting(File, File).
     */
    public static boolean isValid(String name) {
        // matches() tests the whole name. "a123.jpg", "_5.jpg" and "123456789.jpg" pass, because
        // \w also covers digits and "_". "ab1.jpg", "1234567890.jpg" and "a12.png" fail. A null
        // name gives false.
        return name != null && name.matches("[\\w]?[0-9]{1,9}\\.jpg");
    }

    public DocumentFile getCurrentDir() {
        return mDir;
    }

    @Override
    public String getDir() {
        return mDir.getUri().toString();
    }

    @Override
    public DocumentFile getFile(String name) {
        // findFile returns null when the folder has no child of that name.
        return mDir.findFile(name);
    }
}
