/*
 * Loads remote images into ImageViews through a memory cache and a small background pool, and
 * offers static helpers for downsampling, cropping to a circle and scaling bitmaps. loadBitmap
 * checks the LRU cache under a key made of the rounding flag and the path. On a miss it starts a
 * DownloadBitmapTask on the three-thread executor, which downloads the bytes, decodes them at
 * reduced size, optionally rounds them, caches the result and sets it on the view on the UI
 * thread. The cache and executor belong to the one shared instance, so all callers share one
 * memory budget, and empty paths or failed downloads fall back to default drawables for driver and
 * passenger types.
 */
package com.zenvotec.passenger.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.gansu.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUtil {
    private static final String TAG = ImageUtil.class.getSimpleName();
    public static final int TYPE_DRIVER = 1;//司机
    public static final int TYPE_PASSENGER = 2;//乘客
    public static final int TYPE_CERTIFICATE = 3;//凭证
    /**
     * 56 dp converted to pixels once at class load, so the application instance must already exist
     * when this class is first used; at 3x density this is 168 px.
     */
    private static final int IMG_WIDTH = DensityUtil.dip2px(YXApplication.getInstance().getApplicationContext(), 56);
    private static final int IMG_HEIGHT = DensityUtil.dip2px(YXApplication.getInstance().getApplicationContext(),56);
    /**
     * The cache budget is one sixteenth of the heap limit in bytes, e.g. 16 MB for a 256 MB heap;
     * sizeOf below also counts bytes, so the two units match.
     */
    private final int MAX_MEM = (int) (Runtime.getRuntime().maxMemory() / 16);
    private static ImageUtil instance;
    /**
     * At most three downloads run at once; further tasks wait in the queue until a thread is free.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(MAX_MEM) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Bytes held by the pixels: a 168x168 RGB_565 bitmap has 336 bytes per row, so it
            // costs 56448 bytes.
            return value.getRowBytes() * value.getHeight();
        }
    };

    public static ImageUtil getInstance() {
        if (instance == null) {
            synchronized (ImageUtil.class) {
                if (instance == null) {
                    instance = new ImageUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 加载图片
     *
     * @param imageView imageView
     * @param imgPath   图片路径
     */
    public void loadBitmap(int type, ImageView imageView, String imgPath,boolean isMakeRound) {
        // A null view makes the call a no-op; an empty path shows the driver or passenger default
        // and leaves a certificate view as it was.
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(imgPath)) {
            if (type == TYPE_DRIVER) {
                imageView.setImageResource(R.drawable.driver_photo);
            } else if (type == TYPE_PASSENGER) {
                imageView.setImageResource(R.drawable.default_passenger_photo);
            }
            return;
        }
        // The key prefixes the boolean as text, so "true"+path and "false"+path are separate
        // entries and a round copy never answers a request for a square one.
        Bitmap bitmap = getBitmapFromMemory(isMakeRound + imgPath);
        if (bitmap != null) {
            Log.i(TAG, "从内存中获得图片" + imgPath);
            imageView.setImageBitmap(bitmap);
        } else {
            Log.i(TAG, "从网络中获得图片" + imgPath);
            // Returns at once; the view is filled later, when the task finishes.
            getBitmapFromNet(imageView, type, imgPath,isMakeRound);
        }
    }

    private void getBitmapFromNet(ImageView imageView, int type, String imagePath,boolean isMakeRound) {
        DownloadBitmapTask task = new DownloadBitmapTask(imageView, type,isMakeRound);
        task.executeOnExecutor(executorService, imagePath);
    }

    private Bitmap getBitmapFromMemory(String key) {
        return mCache.get(key);
    }

    private void putBitmapToMemory(String key, Bitmap bitmap) {
        // An existing entry under the key is kept, so the first bitmap stored for a key is the one
        // that is served.
        if (getBitmapFromMemory(key) == null) {
            mCache.put(key, bitmap);
        }
    }

    /**
     * Divides along the image's shorter side by the matching target and rounds: 2000x1000 against
     * 500x500 gives round(1000/500) = 2. When neither side exceeds its target the result is 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * 修改图片为圆角
     */
    public static Bitmap makeRoundCorner(Bitmap bitmap) {
        // Crops a square of side min(width, height) and keeps only a circle inside it. A 300x200
        // image is clipped by 50 on each side, src (50,0,250,200), giving a 200x200 output; a
        // 200x300 image takes the top square, src (0,0,200,200), not the middle.
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int roundX = 0;
        int roundY = 0;
        int roundPx = 0;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            roundX = width / 2;
            roundY = width / 2;
            roundPx = width / 2;
            left = 0;
            top = 0;
            right = width;
            bottom = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundX = height / 2;
            roundY = height / 2;
            roundPx = height / 2;
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = height;
        }

        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        // Clears to transparent and then paints an opaque circle; with SRC_IN the bitmap drawn
        // next keeps its pixels only where the circle is, so the grey colour itself never shows.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(roundX, roundY, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        // A new bitmap is returned and the input is not recycled, so the caller still owns it.
        return output;
    }

    /**
     * Returns only the target width. Both zero keeps the actual width, and a zero width derives it
     * from the height at the image's aspect. With both set, the width shrinks when the height
     * bound is tighter: 100x100 for a 200x400 image gives rate 2, 200 > 100, so 50. A zero height
     * returns scaleWidth unchanged.
     */
    public static  int getResizedDimension(int scaleWidth , int scaleHeight, int actualWidth, int actualHeight){
        int targetWidth = scaleWidth;
        if (scaleWidth == 0 && scaleHeight == 0) {
            targetWidth = actualWidth;
        } else if (scaleWidth == 0) {
            targetWidth = (int) ((double) scaleHeight / actualHeight * actualWidth);
        } else if (scaleHeight != 0) {
            double rate = (double) actualHeight / actualWidth;
            if (scaleWidth * rate > scaleHeight) {
                targetWidth = (int) (scaleHeight / rate);
            }
        }
        return targetWidth;
    }
    /**
     * Largest power of two not above the smaller of the two ratios: 1000x800 toward 100x100 gives
     * ratios 10 and 8, and n doubles 1, 2, 4, 8, returning 8; a ratio of 7 would give 4.
     */
    public static int findBestSampleSize(
            int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }

    /**
     * Reads to the end in 1 KB chunks and closes the stream.
     */
    public static byte[] getBytesFromInputStream(InputStream is) throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int len;
        while ((len = is.read(b))!=-1)
        {
            os.write(b,0,len);
        }
        os.close();
        is.close();
        return os.toByteArray();
    }

    /**
     * 从图片文件名获得Bitmap
     */
    public static Bitmap getResizedBitmap(String path) {

        //先验证图片的宽高
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and drops alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;
        // Decodes twice: first only the bounds, then the pixels, with inSampleSize set to the
        // smaller of the two ceiling ratios against the 56 dp size. At 168 px, a 1000x500 image
        // gives ratios 6 and 3, so it is sampled by 3.
        BitmapFactory.decodeFile(path, options);
        //计算宽高比例
        int widthRatio = (int) Math.ceil(options.outWidth / (float) IMG_WIDTH);
        int heightRatio = (int) Math.ceil(options.outHeight / (float) IMG_HEIGHT);

        Log.d(TAG, "Width Ratio:" + widthRatio);
        Log.d(TAG, "Height Ratio:" + heightRatio);

        // If both of the ratios are greater than 1,
        // one of the sides of the image is greater than the screen
        if (widthRatio >= 1 && heightRatio >= 1) {
            // For any image with a positive size both ceiling ratios are at least 1, so the
            // enclosing check only skips when the bounds pass reports no size.
            if (widthRatio >= heightRatio) {//取较小的比例为压缩比例
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }

        // Decode it for real
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same two-pass sizing as the file version but reading from memory; null or empty input
     * returns null before any decode.
     */
    public static Bitmap getResizedBitmap(byte[] buffer){

        if(buffer == null || buffer.length ==0){
            return null ;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        //计算宽高比例
        int widthRatio = (int) Math.ceil(options.outWidth / (float) IMG_WIDTH);
        int heightRatio = (int) Math.ceil(options.outHeight / (float) IMG_HEIGHT);

        Log.d(TAG, "Width Ratio:" + widthRatio);
        Log.d(TAG, "Height Ratio:" + heightRatio);

        // If both of the ratios are greater than 1,
        // one of the sides of the image is greater than the screen
        if (widthRatio >= 1 && heightRatio >= 1) {
            if (widthRatio >= heightRatio) {//取较小的比例为压缩比例
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }

        // Decode it for real
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

    }

    /**
     * Scales to exactly newWidth by newHeight without keeping the aspect: 200x100 to 100x100 uses
     * factors 0.5 and 1.0. When a new bitmap results, the input is recycled, so callers must not
     * touch it afterwards.
     */
    public static Bitmap scaleImage(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }
        //获得图片的宽高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        //取得缩放到的图片比例
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        //得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // 新图片可能就是原图，此时不能释放
        if (bitmap != null & !bitmap.isRecycled() & newbm != bitmap) {
            //如果不释放的话，不断取图片，将会内存不够
            bitmap.recycle();
        }
        return newbm;
    }

    /**
     * An inner class, not a static one, so it reaches the enclosing instance's cache; it keeps a
     * reference to its view until the task finishes.
     */
    class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;
        int type;

        boolean isMakeRound;

        DownloadBitmapTask(ImageView imageView, int type,boolean isMakeRound) {
            this.imageView = imageView;
            this.type = type;
            this.isMakeRound = isMakeRound;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imagePath = params[0];
            Bitmap bitmap = null;
            try {
                // Any exception leaves bitmap null, and onPostExecute then shows the default. The
                // cached bitmap is the final, possibly rounded, one, stored under the path with
                // the rounding flag in front.
                bitmap = getResizedBitmap(getBytesFromInputStream(new URL(imagePath).openStream()));
                // Rounding is applied to the downsampled bitmap, and makeRoundCorner returns null
                // for a failed decode, so nothing is cached in that case.
                if (isMakeRound) {
                    bitmap = makeRoundCorner(bitmap);
                }
                if (bitmap != null) {
                    putBitmapToMemory(isMakeRound + imagePath, bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread. With no bitmap, driver and passenger views get their defaults and
         * a certificate view keeps whatever it already showed.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                if (type == TYPE_DRIVER) {
                    imageView.setImageResource(R.drawable.driver_photo);
                } else if (type == TYPE_PASSENGER) {
                    imageView.setImageResource(R.drawable.default_passenger_photo);
                }
            }
        }
    }
}
