/*
 * Static helpers for the map library that share no state. They build label bitmaps with outlined
 * text under an optional icon, read a text file, and turn a bitmap into a byte buffer with
 * optional row reversal. They also extract a zip archive into a folder, read application meta-data
 * and close streams without throwing.
 */
package com.norralin.ubimaplib.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.util.Log;

import com.norralin.ubimaplib.internal.Preconditions;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppUtils {

    /**
     * Returns iconBitmap itself, or null, when titleText is null; otherwise builds a new ARGB_8888
     * bitmap with the icon centered on top and the outlined text below it.
     */
    public static Bitmap createLabelBitmap(final String titleText, int textSize, final int textColor, Bitmap iconBitmap) {

        if(titleText==null){
            if(iconBitmap!=null) return iconBitmap;
            return null;
        }

        Paint stringPaint = new Paint();
        stringPaint.setColor(textColor);
        stringPaint.setTextSize(textSize);
        stringPaint.setAntiAlias(true);

        int iconHeight=0;
        int iconWidth=0;
        int padding =0;
        if(iconBitmap!=null&&titleText!=null){
            iconHeight= iconBitmap.getHeight();
            iconWidth= iconBitmap.getWidth();
            padding = 3;
        }

        int textPictPadding=2*2;
        // Width example: text measuring 50.2 px gives 51 + 4 = 55; with a 40 px icon the bitmap is
        // max(55, 40) + 4 = 59 wide, and without an icon it stays 55.
        int stringWidth = (int) Math.ceil(stringPaint.measureText(titleText)) + textPictPadding;
        // Height stacks the font's ascent-to-descent span, the icon height and a 3 px gap that
        // exists only when an icon is present.
        int stringHeight = (int) Math.ceil(-stringPaint.getFontMetrics().ascent + stringPaint.getFontMetrics().descent) + iconHeight + padding;

        int paddingOfBitmap = 2*2;
        int bitmapWidth =stringWidth;
        if(iconBitmap!=null) bitmapWidth = Math.max(stringWidth, iconBitmap.getWidth()) + paddingOfBitmap;
        int bitmapHeight = stringHeight;

        Log.d("Utils", "bitmapWidth = " + bitmapWidth);

        FontMetrics fm = stringPaint.getFontMetrics();

        Bitmap textBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);
        textCanvas.drawColor(Color.TRANSPARENT);

        // Centered horizontally, one pixel right of center; with no icon the rect is empty and
        // nothing is drawn into it.
        Rect iconRect = new Rect(bitmapWidth / 2 - iconWidth / 2 + 1, 0,
                bitmapWidth / 2 + iconWidth / 2 + 1, iconHeight);
        if(iconBitmap!=null) textCanvas.drawBitmap(iconBitmap, null, iconRect, null);
        // Ascent is negative, so subtracting it puts the baseline one full ascent below the icon
        // and gap.
        float textY = (int)(iconHeight + padding - fm.ascent);

        // White outline drawn around the text, then the text itself on top
        stringPaint.setColor(Color.WHITE);
        // Eight copies are offset by up to 2 px up, down, left and right; the leftmost copy lands
        // at x 0, which is why the text itself starts at x 2.
        textCanvas.drawText(titleText, paddingOfBitmap/2, textY+1, stringPaint);
        textCanvas.drawText(titleText, paddingOfBitmap/2, textY+2, stringPaint);
        textCanvas.drawText(titleText, paddingOfBitmap/2-2, textY, stringPaint);
        textCanvas.drawText(titleText, paddingOfBitmap/2-1, textY, stringPaint);
        textCanvas.drawText(titleText, paddingOfBitmap/2+1, textY, stringPaint);
        textCanvas.drawText(titleText, paddingOfBitmap/2+2, textY, stringPaint);
        textCanvas.drawText(titleText, paddingOfBitmap/2, textY-1, stringPaint);
        textCanvas.drawText(titleText, paddingOfBitmap/2, textY-2, stringPaint);

        stringPaint.setColor(textColor);
        textCanvas.drawText(titleText, paddingOfBitmap/2, textY, stringPaint);

        return textBitmap;
    }

    /**
     * Lines are concatenated without separators, so line breaks are lost. FileNotFoundException
     * propagates, while any other read error is printed and null is returned.
     */
    public static String readFileText(File file) throws FileNotFoundException {

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            StringBuilder sb = new StringBuilder();
            String text;
            while ((text = bufferedReader.readLine()) != null) {
                sb.append(text);
            }
            return sb.toString();

        } catch(FileNotFoundException e ){
            throw e;
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the buffered reader first, then the file reader even when the first close
            // fails.
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                } finally {
                    if (fileReader != null)
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                        }
                }
        }
        return null;
    }

    /**
     * Copies the pixels into a new heap buffer left at position 0 with its limit at the bytes
     * copied; paintOver also reverses the row order.
     */
    public static ByteBuffer toByteBuffer(Bitmap bitmap, boolean paintOver) {
        Preconditions.checkNotNull(bitmap);
        ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buf);
        buf.flip();
        if (paintOver) flipRowsVertically(buf, bitmap.getWidth(), bitmap.getHeight());
        return buf;
    }

    // Swaps pixel rows (4 bytes per pixel) top to bottom in place
    private static void flipRowsVertically(ByteBuffer buf, int width, int height) {
        byte[] temp = new byte[width * 4];
        int n = 0;
        // Each pass reads the next top row into temp, which moves position one row down; limit
        // minus position is then the start of the mirrored bottom row. With 4 rows of R bytes,
        // pass 1 swaps rows 0 and 3 and pass 2 swaps rows 1 and 2; an odd middle row stays put.
        while (n++ < height / 2) {
            buf.get(temp);
            System.arraycopy(buf.array(), buf.limit() - buf.position(), buf.array(), buf.position() - width * 4, width * 4);
            System.arraycopy(temp, 0, buf.array(), buf.limit() - buf.position(), width * 4);
        }
        // Resets position to 0 so reading starts at the first row again.
        buf.rewind();
    }

    /**
     * Extracts every file entry of zipFile under outFile and creates the folder and parent
     * directories as needed; existing files are overwritten.
     */
    public static void unzip(File zipFile, String outFile) throws IOException {

        if (!new File(outFile).exists()) new File(outFile).mkdirs();
        // The trailing separator keeps a sibling such as out2 from passing the prefix test for
        // out.
        String outRoot = new File(outFile).getCanonicalPath() + File.separator;
        // Closing the archive also closes any entry stream left open by an error.
        try (ZipFile zf = new ZipFile(zipFile)) {
            for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry ze = ((ZipEntry) entries.nextElement());

                InputStream in = zf.getInputStream(ze);
                String outPath = outFile + File.separator + ze.getName();
                File file = new File(outPath);
                // Skip entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(outRoot)) {
                    in.close();
                    continue;
                }
                // A directory entry becomes a folder, not an empty file.
                if (ze.isDirectory()) {
                    in.close();
                    file.mkdirs();
                    continue;
                }
                if (!file.exists()) {
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists())  parentFile.mkdirs();
                    file.createNewFile();
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[2048];
                    int len;
                    // Copies in 2048-byte chunks until read signals the end of the entry.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                in.close();
            }
        }
    }

    /**
     * Returns null when there is no meta-data bundle, the key is absent or the package lookup
     * fails; a non-string value makes the cast throw ClassCastException.
     */
    public static String getMetaDataString(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),  PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                value = (String) info.metaData.get(key);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Null is ignored and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

}
