/*
 * Produces captchas. createBitmap picks four characters, keeps them as the current code and draws
 * them on a white 160x60 bitmap with four random lines. getCode returns that code so it can be
 * compared with typed input. There is one shared instance, so each createBitmap call replaces the
 * code shown by the previous picture. getCode returns null until the first call.
 */
package com.zenvotec.passenger.common.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws a 4-character code in random colours over a few noise lines. Look-alike characters
 * (0/o, 1/i/l) are left out.
 */
public class CaptchaGenerator {
    /**
     * These are 54 characters: 8 digits and 23 letters in each case. Uppercase I, L and O are left
     * out as well, which gives 54^4 = 8,503,056 possible codes.
     */
    private static final String CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ";
    private static final int WIDTH = 160;
    private static final int HEIGHT = 60;
    private static CaptchaGenerator instance;

    private final Random random = new Random();
    private String code;

    /**
     * Being synchronized, concurrent first calls still create a single instance.
     */
    public static synchronized CaptchaGenerator getInstance() {
        if (instance == null) {
            instance = new CaptchaGenerator();
        }
        return instance;
    }

    /**
     * Makes a new code and returns its picture; getCode then returns that code.
     */
    public Bitmap createBitmap() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        code = builder.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(randomColor());
            paint.setFakeBoldText(random.nextBoolean());
            // The characters start at x = 15, 51, 87 and 123, 36 px apart. Each baseline falls
            // between 38 and 49, so the 40 px text stays within the 60 px height.
            canvas.drawText(code.substring(i, i + 1), 15 + i * 36, 38 + random.nextInt(12), paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < 4; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Keeping each channel below 160 makes the colours dark enough to stand out on the white
        // background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
