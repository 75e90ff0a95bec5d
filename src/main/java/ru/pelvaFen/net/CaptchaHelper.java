/*
 * Makes a local captcha: a random four-digit number drawn as black text on a white bitmap. The
 * number and the bitmap are handed to the listener, and a drawing failure calls fail() instead.
 * The listener has to be set before loadCaptcha() is called, or the result is dropped.
 */
package ru.pelvaFen.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Makes a captcha: a random number and a picture of it. The screen checks the typed answer
 * against the number.
 */
public class CaptchaHelper {

    public interface CaptchaListener {
        void success(Bitmap bitmap, int captchaValue);

        void fail();
    }

    private final Random mRandom = new Random();
    private CaptchaListener mListener;

    public void setListener(CaptchaListener listener) {
        mListener = listener;
    }

    public void loadCaptcha() {
        // nextInt(9000) returns 0 to 8999, so the value is between 1000 and 9999. For example, 0
        // gives 1000 and 8999 gives 9999, so the number always has four digits.
        int value = 1000 + mRandom.nextInt(9000);
        try {
            // A 200 by 80 pixel image. Text of size 48 starting at x 40, with its baseline at y
            // 58, fits four digits inside it.
            Bitmap bitmap = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(48);
            canvas.drawText(String.valueOf(value), 40, 58, paint);
            // The same number that is drawn is passed on, so the screen can compare the typed
            // answer with it.
            if (mListener != null) mListener.success(bitmap, value);
        } catch (RuntimeException e) {
            if (mListener != null) mListener.fail();
        }
    }
}
