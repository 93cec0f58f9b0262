/*
 * Turns an image file into a fixed-size page JPEG in the app cache. The source is decoded and
 * stretched onto a white 1200 by 2100 pixel canvas. It is then compressed at quality 100 and
 * stamped with a 300 dpi density before being written to a file named by time. buildPageImage runs
 * these steps and returns the output path, or null if decoding or saving fails.
 */
package app.wlan.setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ImageComposer {
    /**
     * Created lazily on the first getInstance call.
     */
    public static ImageComposer instance;

    public static ImageComposer getInstance() {
        if (instance == null) {
            instance = new ImageComposer();
        }
        return instance;
    }

    /**
     * Returns null when the file is missing, when decoding fails or when decoding runs out of
     * memory; the OutOfMemoryError is swallowed.
     */
    public final Bitmap decodeBitmap(String path) {
        Bitmap bitmap = null;
        try (FileInputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
        }
        return bitmap;
    }

    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String outPath) {
        File file = new File(outPath);
        // Any earlier file at this path is deleted first, so a name collision overwrites the old
        // image.
        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bosByte = bos.toByteArray();
            // The density is patched into the compressed bytes before they are written, so the
            // saved file carries 300 dpi.
            writeDpiHeader(bosByte, 300);
            out.write(bosByte);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the value as big-endian pairs. For 300, 300 >> 8 = 1 and 300 & 0xFF = 44, so offsets
     * 13 to 17 become 01 01 2C 01 2C. The array must hold at least 18 bytes.
     */
    public static void writeDpiHeader(byte[] bosByte, int dpi){
        bosByte[13]= (byte) 0x01; //DPI启用标志：0为禁用，1为PPI，2为PPCM

        bosByte[14]=(byte) (dpi >> 8);//x dpi高字节
        bosByte[15]=(byte) (dpi & 0xFF);//x dpi低字节

        bosByte[16]=(byte) (dpi >> 8);//y dpi高字节
        bosByte[17]=(byte) (dpi & 0xFF);//y dpi 低字节
    }

    /**
     * Builds cacheDir/editImage/<yyyyMMddHHmmss>.jpeg and creates the directory if needed; two
     * calls within the same second return the same path.
     */
    public final String createTempPath(Context context) {
        String DIR_NAME = "editImage";
        String BASE_PATH = context.getCacheDir() + "/" + DIR_NAME + "/";
        String fileName = TimeUtils.getNowString(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT));
        String outPath = BASE_PATH + fileName + ".jpeg";
        FileUtils.createOrExistsDir(BASE_PATH);
        return outPath;
    }

    public String buildPageImage(Context context, String inputPath) {
        final String tempPath = createTempPath(context);

        Bitmap bitmap = decodeBitmap(inputPath);
        if (bitmap == null) {
            return null;
        }
        Bitmap newBitmap = Bitmap.createBitmap(1200, 2100, Bitmap.Config.ARGB_8888);
        newBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(newBitmap);
        // The whole source is scaled into this fixed rectangle whatever its own aspect ratio,
        // leaving a thin white border on the canvas.
        RectF dstRect = new RectF(3.5433002F, 17.7165F, 1190.5511F, 2082.2834F);
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, src, dstRect, null);
        canvas.save();
        return saveBitmapAsJpeg(newBitmap, tempPath) ? tempPath : null;
    }
}
