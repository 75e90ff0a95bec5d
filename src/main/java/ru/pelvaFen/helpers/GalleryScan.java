/*
 * Sends the media scanner a broadcast for a document file's URI, through the application context.
 */
package ru.pelvaFen.helpers;

import android.content.Intent;
import android.support.v4.provider.DocumentFile;

import ru.pelvaFen.FonApplication;

public class GalleryScan {

    /** Tells the media scanner that the file was added, changed or removed. */
    public static void scan(DocumentFile file) {
        FonApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file.getUri()));
    }
}
