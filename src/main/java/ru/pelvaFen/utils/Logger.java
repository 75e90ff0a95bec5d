/*
 * Appends timestamped lines to log.txt in the app's files folder, and truncates that file on
 * request. write() does nothing before the application is created or while the setting is off.
 * Both methods are synchronized on the class, so a reset can't cut into a line being written.
 */
package ru.pelvaFen.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.SettingsPref;

/**
 * The app's log file, which the feedback screen can send. It is written only while the
 * "track log" setting is on.
 */
public class Logger {

    public static File getFile(Context context) {
        return new File(context.getFilesDir(), "log.txt");
    }

    public static synchronized void write(String tag, String msg) {
        Context context = FonApplication.getInstance();
        // When the setting is off no file is opened, so FeedbackTest finds that log.txt does not
        // exist.
        if (context == null || !SettingsPref.isTrackLog(context)) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // true opens the file for appending, so earlier lines stay. The file is created on the
        // first write.
        try (FileWriter writer = new FileWriter(getFile(context), true)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("Logger", "Can't write the log: " + e.getMessage());
        }
    }

    public static synchronized void resetLog(Context context) {
        try {
            // Opening without append truncates the file to zero length, which FeedbackTest checks
            // after a send. A file that does not exist is created empty.
            new FileWriter(getFile(context), false).close();
        } catch (IOException e) {
            Log.e("Logger", "Can't reset the log: " + e.getMessage());
        }
    }
}
