/*
 * Keeps a table of the wallpaper files the app has stored, one row per file name, with the file's
 * path or document URI. Both checkAndAddFile overloads pass a name and a location to checkAndAdd.
 * It opens a fresh helper on the application context, skips names that are already recorded,
 * inserts new ones and closes the helper again.
 */
package ru.pelvaFen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.provider.DocumentFile;

import java.io.File;

import ru.pelvaFen.FonApplication;

/**
 * Records the loaded wallpaper files in the app's database, one row a file name.
 */
public class LoadedImgHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "fon.db";
    public static final String TABLE = "loaded_img";

    private LoadedImgHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is UNIQUE, so a second insert of the same name would be refused. checkAndAdd looks
        // the name up first so that this never happens.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A plain file is recorded with its file-system path.
     */
    public static void checkAndAddFile(File file) {
        checkAndAdd(file.getName(), file.getPath());
    }

    /**
     * A document-tree file is recorded with its URI string, so the path column can hold either
     * form.
     */
    public static void checkAndAddFile(DocumentFile file) {
        checkAndAdd(file.getName(), file.getUri().toString());
    }

    /**
     * synchronized, so two threads can't both find a name missing and then both insert it. Each
     * call opens and closes its own helper, so no connection stays open between calls.
     */
    private static synchronized void checkAndAdd(String name, String path) {
        LoadedImgHelper helper = new LoadedImgHelper(FonApplication.getInstance());
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE name = ?", new String[]{name})) {
            // The early return still runs the finally block, so the helper is closed whether or
            // not a row is added.
            if (cursor.moveToFirst()) return;
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("path", path);
            db.insert(TABLE, null, values);
        } finally {
            helper.close();
        }
    }
}
