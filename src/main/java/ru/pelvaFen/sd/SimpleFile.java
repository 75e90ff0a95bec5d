/*
 * Puts a java.io.File folder behind IFile, and gives its children as DocumentFile, like DocFIle
 * does.
 */
package ru.pelvaFen.sd;

import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * A folder on the file system.
 */
public class SimpleFile implements IFile {

    private final File mDir;

    public SimpleFile(File dir) {
        mDir = dir;
    }

    public File getCurrentDir() {
        return mDir;
    }

    @Override
    public String getDir() {
        return mDir.getPath();
    }

    @Override
    public DocumentFile getFile(String name) {
        // fromFile wraps the path even when nothing is there yet, so callers check exists() rather
        // than null.
        return DocumentFile.fromFile(new File(mDir, name));
    }
}
