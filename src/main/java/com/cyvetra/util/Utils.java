package com.cyvetra.util;

import android.graphics.Point;
import android.os.Environment;
import android.os.StatFs;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.cyvetra.engine.core.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

public class Utils {



    private static final Random random = new Random();


    public static Color colorFromRgb(final int rgb) {
        return colorFromRgba(rgb, 255);
    }

    public static Color colorFromRgba(final int rgb, final int alpha) {
        return new Color(
                                        ((rgb >> 16) & 255) / 255f,
                                        ((rgb >> 8) & 255) / 255f,
                                        ((rgb) & 255) / 255f,
                                        ((alpha) & 255) / 255f);

    }

    public static String md5OfStream(final InputStream is) {
        String result = null;
        if (is != null) {
            final byte[] buffer = new byte[1024];
            try {
                MessageDigest digest;
                digest = MessageDigest.getInstance("MD5");

                int read;
                while ((read = is.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, read);
                }
                is.close();
                result = toHex(digest.digest());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String joinPath(final String path1,
            final String path2) {
        String result = path2;
        if (!isNullOrEmpty(path1)) {
            final char lastChar = path1.charAt(path1.length() - 1);
            result = path1 + (lastChar == '/' ? "" : File.separator)
                    + result;
        }
        return result;
    }

    private static String toHex(final byte[] bytes) {
        String result = "";
        if (bytes != null) {
            final StringBuffer buff = new StringBuffer();
            for (byte b : bytes) {
                final int intVal = b & 0xff;
                if (intVal < 0x10) {
                    buff.append("0"); // append a pre 0, e.g. 4 becomes 04
                }
                buff.append(Integer.toHexString(intVal));
            }
            result = buff.toString();
        }
        return result;
    }


    public static ArrayList bezierPoints(final Point[] points) {
        final ArrayList result = new ArrayList();
        for (int i = 0; i < 11; i++) {
            double u = 0.1 * i;
            final Point p = new Point();

            final double bx2 = 3.0 * (points[1].x - points[0].x);
            final double bx3 = 3.0 * (points[2].x - points[1].x) - bx2;
            final double bx4 = points[3].x - points[0].x - bx2 - bx3;
            final double by2 = 3.0 * (points[1].y - points[0].y);
            final double by3 = 3.0 * (points[2].y - points[1].y) - by2;
            final double by4 = points[3].y - points[0].y - by2 - by3;

            //calculate the curve point at parameter value u
            final double uSquared = u * u;
            final double uCubed = uSquared * u;

            p.x = (int) (bx2 * u + (bx3 * uSquared + bx4 * uCubed)
                    + points[0].x + 0.5);
            p.y = (int) (u * by2 + (by4 * uCubed + by3 * uSquared)
                    + points[0].y + 0.5);
            result.add(p);
        }
        return result;
    }

    /** Fills the list with signed per-step distances until the absolute
     * distance is covered, reusing the given list when there is one. */
    public static LinkedList bounceSteps(LinkedList result,
            float distance, final float vel) {
        if (result == null) {
            result = new LinkedList();
        } else {
            result.clear();
        }
        if (vel != 0) {
            final float radius = 0.1f;
            distance = Math.abs(distance);
            final float absVel = Math.abs(vel);
            float factor = radius;
            float lastDist = 0.0f;
            float dist = 0.0f;
            while (dist < distance) {
                lastDist = 0.5f * absVel * factor * factor - lastDist;
                float step;
                if (dist + lastDist > distance) {
                    step = distance - dist;
                } else {
                    step = lastDist;
                }
                dist += step;
                if (!(vel > 0)) {
                    step = -step;
                }
                result.add(Float.valueOf(step));
                factor += radius;
            }
        }
        return result;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState()
                .equalsIgnoreCase("mounted");
    }


    public static final boolean inRect(final int px, final int py,
            final int rx, final int ry, final int rw, final int rh) {
        return px >= rx && px < rx + rw
                                && py >= ry && py < ry + rh;
    }

    public static final boolean rectsOverlap(final int x1, final int y1,
            final int w1, final int h1, final int x2, final int y2,
            final int w2, final int h2) {
        return x2 + w2 - 1 >= x1 && x2 <= x1 + w1 - 1
                                && y2 + h2 - 1 >= y1 && y2 <= y1 + h1 - 1;
    }

    /** Tests a string is null or tantamount to null */
    public static boolean isNullOrEmpty(final String string) {
        return string == null || "".equals(string);
    }

    public static final boolean rectsOverlap(final int[] elem1,
            final int[] elem2) {
        return rectsOverlap(elem1[0], elem1[1], elem1[2], elem1[3],
                elem2[0], elem2[1], elem2[2], elem2[3]);
    }


    public static double[] rotatePoint(final int x, final int y,
            final double degrees) {
        final double[] result = new double[2];
        final float angle = (float)(degrees * Math.PI / 180.0);
        result[0] = x * MathUtils.cos(angle) + y * MathUtils.sin(angle);
        result[1] = -x * MathUtils.sin(angle) + y * MathUtils.cos(angle);
        return result;
    }

    @SuppressWarnings("deprecation")
    public static long availableStorageKb() {
        final StatFs stat = new StatFs(Environment
                .getExternalStorageDirectory().getPath());
        final long bytesAvailable = (long) stat.getBlockSize()
                *
                (long) stat.getAvailableBlocks();
        return bytesAvailable >> 10;
    }

    /** Unions two rectangles. If the first rectangle has no width or height
     * the second one is copied into it instead. The result is output to the
     * first rectangle given but also sent back as a Rectangle object.
     * @param rect1 First rectangle. This is output to.
     * @param rect2 Other rectangle
     * @return The united rectangle*/
    public static Rectangle unionRect(final int[] rect1, final int[] rect2) {
        if (rect1[2] == 0 || rect1[3] == 0) {
            rect1[0] = rect2[0];
            rect1[1] = rect2[1];
            rect1[2] = rect2[2];
            rect1[3] = rect2[3];
        } else {
            final int lowX = Math.max(rect1[0] + rect1[2],
                        rect2[0] + rect2[2]);
            final int lowY = Math.max(rect1[1] + rect1[3],
                        rect2[1] + rect2[3]);
            rect1[0] = Math.min(rect1[0], rect2[0]);
            rect1[1] = Math.min(rect1[1], rect2[1]);
            rect1[2] = lowX - rect1[0];
            rect1[3] = lowY - rect1[1];
        }
        return new Rectangle(rect1[0], rect1[1], rect1[2],
                        rect1[3]);
    }

    /** Strips the path from the file name leaving the raw file name.
     * @param fullPath Full raw path of the file
     * @return File name proper*/
    public static String fileName(final String fullPath) {
        final int separators = fullPath.lastIndexOf('/');
        return separators == -1 ? fullPath :
                                fullPath.substring(separators + 1);
    }

    /** Returns the filename of a full file path without the extension.*/
    public static String fileNameWithoutExtension(final String fullPath) {
        final String filename = fileName(fullPath);
        final int separators = filename.lastIndexOf('.');
        return separators == -1 ? filename :
                                filename.substring(0, separators);
    }

    /** Finds the intersection of two rectangles. The result is output to the
     * first rectangle given and also returned. If the rectangles do not
     * intersect then the returned rectangle will have a length or width of
     * zero or less.
     * @param rect1 Rectangle 1. This is output to.
     * @param rect2 Rectangle 2
     * @return The result of the intersection*/
    public static int[] intersectRect(final int[] rect1, final int[] rect2) {
        final int width = Math.min(rect1[0] + rect1[2],
                        rect2[0] + rect2[2]);
        final int height = Math.min(rect1[1] + rect1[3],
                        rect2[1] + rect2[3]);
        rect1[0] = Math.max(rect1[0], rect2[0]);
        rect1[1] = Math.max(rect1[1], rect2[1]);
        rect1[2] = width - rect1[0];
        rect1[3] = height - rect1[1];
        return rect1;
    }

    /** Pads the string up to eight bytes with zeros. The text appears at the
     * end of the byte array.
     * @param text String to pad
     * @return Eight byte padded version of the string*/
    public static byte[] padToEightBytes(final String text) {
        final byte[] result = new byte[8];
        for (int i = 0; i < 8 - text.length(); i++) {
            result[i] = '0';
        }
        System.arraycopy(text.getBytes(), 0, result,
                                8 - text.length(), text.length());
        return result;
    }

    /** Ensures a full path of directories exist by creating them all until
     * the full path is complete.
     * @param dirName File separated path to ensure is created
     * @return If existent or actually created during call*/
    public static boolean ensureDirectory(final String dirName) {
        final File directory = new File(dirName);
        return directory.exists() ? true : directory.mkdirs();
    }

    public static String externalPath(final String unixPath) {

        return Environment.getExternalStorageDirectory() + File.separator
                                + unixPath;
    }

    public static String internalPath(final String unixPath) {

        return MainActivity.getInstance().getFilesDir().getAbsolutePath() +
                File.separator + unixPath;
    }

    public static String md5(final String server) {
        MessageDigest digester;
        final StringBuffer result = new StringBuffer();
        try {
            digester = MessageDigest.getInstance("MD5");
            result.append(toHex(digester.digest(server.getBytes())));

        } catch (NoSuchAlgorithmException e) {
            AppLog.logException(Utils.class, e);
        }

        return result.toString();
    }
}
