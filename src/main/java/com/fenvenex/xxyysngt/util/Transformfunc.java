/*
 * Static helpers that share no state beyond the constant alphabet. The bitmap helpers draw into
 * new ARGB_8888 bitmaps; the random-string helper supplies ReloginActivity's WeChat state; Signal
 * turns a parameter map into an MD5 sign or a signed query string.
 */
package com.fenvenex.xxyysngt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

public class Transformfunc {
    /**
     * Ten digits plus 26 lower-case letters make 36 characters, and getNumSmallLetter picks
     * uniformly among them.
     */
    private static final String NUM_SMALL_LETTERS = "0123456789abcdefghijklmnopqrstuvwxyz";

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int width, int height, boolean fill) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // The size comes from the caller rather than from the drawable's own size; setBounds below
        // stretches the drawable to fill it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With fill, white is painted first, so transparent parts of the drawable come out white.
        if (fill) canvas.drawColor(Color.WHITE);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Draws the logo, scaled to the given share of the QR code's width, at the QR code's centre. */
    public static Bitmap addQRCodeLogo(Bitmap qrcode, Bitmap logo, float ratio) {
        // The copy is mutable, which lets the Canvas draw on it.
        Bitmap bitmap = qrcode.copy(Bitmap.Config.ARGB_8888, true);
        // The logo side is the width times ratio; for example, a 400 px code at 0.2 gives 80 px,
        // placed at (400 - 80) / 2 = 160 on both axes of a square code.
        int size = (int) (bitmap.getWidth() * ratio);
        Bitmap scaled = Bitmap.createScaledBitmap(logo, size, size, true);
        new Canvas(bitmap).drawBitmap(scaled, (bitmap.getWidth() - size) / 2f, (bitmap.getHeight() - size) / 2f, null);
        return bitmap;
    }

    public static String getNumSmallLetter(int length) {
        // Length 0 yields an empty string.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(NUM_SMALL_LETTERS.charAt(random.nextInt(NUM_SMALL_LETTERS.length())));
        }
        return sb.toString();
    }

    public static int getAppVersionCode(Context context) {
        return AppUtils.getVersionCode(context);
    }

    /**
     * Signs the parameters: sorted by name and joined as a query; the MD5 of that query is appended as "sign".
     * Type 1 gives the whole query string to append to a URL ("?a=1&b=2&sign=..."), any other type the MD5 alone.
     */
    public static String Signal(Map<String, String> params, int type) throws Exception {
        StringBuilder query = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        // Copying into a TreeMap sorts the keys, so the same parameters always give the same
        // string and sign, whatever order the input map has.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            // The hashed string uses raw keys and values, while the returned query uses
            // URL-encoded ones, so the sign covers the unencoded text.
            query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            encoded.append(encoded.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(query.toString().getBytes("UTF-8"))) {
            // %02x keeps leading zeros, giving 32 lower-case hex characters for the 16-byte
            // digest.
            md5.append(String.format("%02x", b));
        }
        // For example, {b=2, a=1} with type 1 returns "?a=1&b=2&sign=" followed by the MD5 of
        // "a=1&b=2".
        return type == 1 ? "?" + encoded + "&sign=" + md5 : md5.toString();
    }
}
