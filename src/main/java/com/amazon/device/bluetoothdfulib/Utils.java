/*
 * Static helpers shared by the library: copying and closing streams, clamping and formatting
 * values, sleeping with a report of interruption, handling hex and MAC-address strings, and
 * testing whether a view is on screen. withHostName ties this class to HostDeviceInfo by filling a
 * {host_name} placeholder with the string resource for the detected host. The only shared state is
 * the DecimalFormat, and toPercentString reaches it under the class lock.
 */
package com.amazon.device.bluetoothdfulib;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

@SuppressWarnings("resource")
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * DecimalFormat is not thread-safe, so its only user, toPercentString, is synchronized. The
     * "00%" pattern multiplies by 100 and pads to two digits: 0.05f gives "05%" and 1.0f gives
     * "100%".
     */
    private static final DecimalFormat percentageFormat = new DecimalFormat("00%");

    /**
     * The lower bound is tested first, so if min is greater than max, a value below min still
     * returns min.
     */
    public static int clamp(int val, int min, int max) {
        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }

        return val;
    }

    /**
     * A null stream is ignored and a close failure is only logged, so this call never throws
     * IOException.
     */
    public static void closeStream(final Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (final IOException e) {
                Log.e(TAG, "Error closing stream!", e);
            }
        }
    }

    /**
     * A view counts as within bounds if any part of it overlaps the default display. It is
     * off-screen only when it lies wholly left, right, above or below the display. For example, on
     * a display 1920 wide, a view 100 wide at x=-50 spans -50 to 50 and still counts.
     */
    public static boolean isViewWithinScreenBounds(final View view) {
        final int[] screenPos = { -1, -1 };
        view.getLocationOnScreen(screenPos);

        final int x0 = screenPos[0];
        final int x1 = screenPos[0] + view.getWidth();
        final int y0 = screenPos[1];
        final int y1 = screenPos[1] + view.getHeight();

        final WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        final Point screenSize = new Point();
        wm.getDefaultDisplay().getSize(screenSize);

        final boolean offscreen = x1 < 0 || x0 > screenSize.x || y1 < 0 || y0 > screenSize.y;

        return !offscreen;
    }

    /**
     * Reads everything left in the stream into memory and leaves the stream open.
     */
    public static byte[] toByteArray(final InputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyStream(input, output);
        return output.toByteArray();
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and returns the total number of bytes
     * written. Neither stream is closed here.
     */
    public static long copyStream(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        for (int readLength = input.read(buffer); readLength != -1; readLength = input.read(buffer)) {
            output.write(buffer, 0, readLength);
            count += readLength;
        }
        return count;
    }

    public static String toString(final byte[] data) {
        if (data == null) {
            return null;
        }

        String result = "";
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                result += " ";
            }
            result += String.format("", data[i]);
        }
        return result;
    }

    public synchronized static String toPercentString(float value) {
        return percentageFormat.format(value);
    }

    /**
     * Returns false instead of throwing when the sleep is interrupted, so callers must check the
     * result to tell a full wait from a cut-short one.
     */
    public static boolean sleep(final int milliseconds) {
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (final InterruptedException e) {
            Log.wtf(TAG, "The thread was interrupted while waiting for the device to reconnect", e);
            return false;
        }
    }

    /**
     * Masks a MAC address on user builds, keeping only the third and sixth octets.
     */
    public static String maskMACAddress(String address) {
        // Masking applies only on builds whose type is "user"; other builds return the address
        // unchanged. On user builds a null address becomes an empty string, and an address that
        // does not split into exactly six colon-separated parts is kept whole.
        if (Build.TYPE.equalsIgnoreCase("user")) {
            StringBuilder maskAddress = new StringBuilder();
            if (address != null) {
                String[] addressBytes = address.split(":");
                if (addressBytes.length == 6) {
                    maskAddress.append("").append(addressBytes[2]).append("")
                            .append(addressBytes[5]);
                } else {
                    maskAddress.append(address);
                }
            }
            address = maskAddress.toString();
        }
        return address;
    }

    public static byte[] hexStringToByteArray(final String s) {
        final int len = s.length();
        // An odd length returns an empty array instead of throwing. Otherwise each pair of
        // characters becomes one byte with the high digit first, so "0A1F" gives {0x0A, 0x1F}.
        if (len % 2 != 0) {
            return new byte[0];
        }
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) | Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String withHostName(final Context context, final String text) {
        // The placeholder is matched as a regex, which is why the braces are escaped. Only FIRE_TV
        // gets the Fire TV name; every other host type gets the stick name.
        return text.replaceAll("\\{host_name\\}",
                HostDeviceInfo.getInstance().getDeviceType() == HostDeviceInfo.DeviceType.FIRE_TV
                        ? context.getString(R.string.host_name_fire_tv)
                        : context.getString(R.string.host_name_fire_tv_stick));
    }
}
