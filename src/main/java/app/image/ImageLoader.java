/*
 * Loads bitmaps for ImageViews on a pool of background threads, caches them in memory and posts
 * the results back through a Handler. displayImage and displayContactBadge record in viewUrls the
 * key each view currently wants. If the bitmap is cached, they show it at once; otherwise they
 * submit a BitmapLoadRunnable. The runnable decodes through loadBitmap and decodeBitmap, stores
 * the result in MemoryCache and posts a BitmapDisplayer. Both the runnable and the displayer
 * compare the view's current key with the task's path, so a view rebound to another image never
 * receives a stale bitmap. decodeBitmap renders PDFs page by page and decodes other files with
 * ImageDecoder or BitmapFactory, depending on the API level.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.Toast;

import app.share.AppUtils;
import app.export.FileExporter;

import com.service.common.widgets.ButtonContact;
import com.service.secretary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /**
     * Shared by all tasks; keys are image paths for plain images and thumbnail keys for contact
     * badges.
     */
    public MemoryCache memoryCache = new MemoryCache();

    /**
     * Weak keys let views that are garbage collected drop out. The map is synchronized because
     * pool threads read it while the UI thread writes it.
     */
    public Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    public ExecutorService executor;
    public Context context;

    /**
     * Handler() binds to the Looper of the thread that builds the loader, so the loader must be
     * created on the UI thread for displayers to run there.
     */
    public Handler handler =new Handler();//handler to display images in UI thread
    /**
     * Used as a pixel limit rather than a compression level: decoded images are scaled so their
     * larger side is near 70 pixels.
     */
    public int quality = 70;

    public ImageLoader(Context context) {
        this.context = context;
        // At most five decodes run at once; further tasks wait in the pool's queue.
        executor =Executors.newFixedThreadPool(5);
    }

    public void displayImage(String url, ImageView imageView) {
        // The view's key is recorded before the cache lookup, so any older pending task for this
        // view will see itself as stale.
        viewUrls.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) imageView.setImageBitmap(bitmap);
        else {
            ImageTask p = new ImageTask(url, imageView);
            executor.submit(new BitmapLoadRunnable(p));
            // Blanks the view while loading, so a recycled view does not keep showing its previous
            // image.
            imageView.setImageBitmap(null);
        }
    }

    /**
     * @param badge      QuickContactBadge view which will contain the photo.
     * @param contact    Uri string of the contact.
     * @param thumbId    Key of the photo to show.
     */
    public void displayContactBadge(View badge, String contact, String thumbId) {
        QuickContactBadge b = (QuickContactBadge) badge;
        // The badge is keyed by thumbId, which also becomes the task's path, so isViewReused
        // compares like with like.
        viewUrls.put(b, thumbId);
        b.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
        b.assignContactUri(app.dialogs.AppUtils.parseUriOrNull(contact));

        Bitmap bitmap = memoryCache.get(thumbId);
        if (bitmap != null) b.setImageBitmap(bitmap);
        else {
            ImageTask p = new ImageTask(contact, thumbId, b);
            executor.submit(new BitmapLoadRunnable(p));
            // The grey person icon shows while the photo loads.
            b.setImageResource(R.drawable.com_ic_person_grey_24dp);
        }
    }

    //Clears the view map and the memory cache.
    public void clear() {
        // With the mapping emptied, pending tasks find a null key for their view and skip
        // displaying.
        viewUrls.clear();
        MemoryCache cache = this.memoryCache;
        try {
            cache.cache.clear();
            cache.currentSize = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }


    final private static String TAG="MemoryCache";
    public class MemoryCache {
        /**
         * Access order (true) moves each entry to the end when it is read, so iteration starts at
         * the least recently used bitmap. The map starts with capacity 10 and load factor 1.5.
         */
        public Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
        public long currentSize = 0;
        public long maxSize = 1000000;

        public MemoryCache() {
            //use 25% of available heap size
            maxSize = Runtime.getRuntime().maxMemory() / 4;
            Log.i(TAG,"MemoryCache will use up to " + maxSize / 1024.0 / 1024.0 + "MB");
        }

        public Bitmap get(String id) {
            try {
                // Both a missing key and a key stored with a null bitmap return null, so a failed
                // load is retried on the next display.
                if (!cache.containsKey(id))
                    return null;
                return cache.get(id);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        public void put(String id, Bitmap bitmap) {
            try {
                synchronized (cache) {
                    // The replaced bitmap's size is subtracted first, so currentSize stays the sum
                    // of the stored bitmaps.
                    if (cache.containsKey(id)) currentSize -= sizeOf(cache.get(id));
                    cache.put(id, bitmap);
                    currentSize += sizeOf(bitmap);
                    trimToSize();
                }
            } catch (Throwable th) {th.printStackTrace();}
        }

        public final void trimToSize() {
            synchronized (cache) {
                Log.i(TAG,"cache size=" + currentSize + " length=" + cache.size());
                // Example: with maxSize 100 and three 40-byte entries (120 in total), only the
                // oldest is removed, leaving 80.
                if (currentSize > maxSize) {
                    Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();//least recently accesssed item will be the first one iterated
                    while (iterator.hasNext()) {
                        Map.Entry<String, Bitmap> entry=iterator.next();
                        currentSize -= sizeOf(entry.getValue());
                        iterator.remove();
                        if (currentSize <= maxSize){
                            break;
                        }
                    }
                    Log.i(TAG,"Clean cache. New size "+cache.size());
                }
            }
        }

        public long sizeOf(Bitmap bitmap) {
            if(bitmap == null) return 0;
            final int rowBytes = bitmap.getRowBytes();
            // For example, a 100x50 ARGB_8888 bitmap has 400 bytes per row, giving 20,000 bytes.
            return rowBytes * bitmap.getHeight();
        }
    }

    public static Bitmap loadBitmap(ImageLoader imageLoader, ImageTask impl) {
        try {
            Bitmap bitmap=null;
            // Contact tasks have a contact string and go through ButtonContact with the thumbnail
            // key. Other tasks decode the file path with resizing, using quality as the size
            // limit.
            if(impl.contact==null) { //Normal Bitmap
                bitmap = decodeBitmap(imageLoader.context, impl.path, true,imageLoader.quality);
            } else {//path contact
                bitmap= ButtonContact.loadCircularBitmapFromString(imageLoader.context, impl.path);
            }
            return bitmap;
        } catch (OutOfMemoryError t) {
            t.printStackTrace();

            // On running out of memory, every cached bitmap is dropped to free space, and null is
            // returned.
            MemoryCache cache = imageLoader.memoryCache;
            try {
                cache.cache.clear();
                cache.currentSize = 0;
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    public boolean isViewReused(ImageTask photoToLoad) {
        String tag = viewUrls.get(photoToLoad.view);
        // The task is stale when its view is no longer mapped (for example after clear) or now
        // maps to a different key.
        return (tag == null || !tag.equals(photoToLoad.path));
    }

    //Load a bitmap from a path
    public static Bitmap decodeBitmap(Context context, String path, boolean resize, int quality) {
        boolean isPdf = false;
        // The PDF check is a case-sensitive ".pdf" suffix. A null path goes to the image branch,
        // where the empty check skips decoding and null is returned.
        if (path != null)
            isPdf = path.endsWith(".pdf");

        Bitmap result = null;
        if (isPdf) {
            // Below Lollipop there is no PdfRenderer, so PDF paths return null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ParcelFileDescriptor descriptor = null;
                PdfRenderer renderer = null;
                try {
                    descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                    renderer = new PdfRenderer(descriptor);
                    // Thumbnails use display mode; full-size requests use print mode.
                    int renderMode = resize ? PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY : PdfRenderer.Page.RENDER_MODE_FOR_PRINT;
                    ArrayList<Bitmap> bitmaps = new ArrayList<>();
                    int finalWidth = 0;
                    int finalHeight = 0;
                    final int pageCount = renderer.getPageCount();
                    // Pages are opened and closed one at a time, because PdfRenderer allows only
                    // one open page. Each page is rendered at its own size into its own bitmap.
                    for (int i = 0; i < pageCount; i++) {
                        PdfRenderer.Page p = renderer.openPage(i);
                        try {
                            final int w = p.getWidth();
                            final int h = p.getHeight();
                            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            p.render(b, null, null, renderMode);
                            bitmaps.add(b);
                            finalHeight+=h;
                            if(finalWidth<w) finalWidth =w;
                        } finally {
                            p.close();
                        }
                    }
                    // A single page, or any request without resize, returns only the first page's
                    // bitmap. A document with no pages ends in the exception handler and yields
                    // null.
                    if(pageCount==1 || !resize)
                        result = bitmaps.get(0);
                    else {
                        // Pages are stacked vertically. For example, 600x800 and 500x700 pages
                        // give a 600x1500 bitmap, with the second page drawn at y=800.
                        result= Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
                        Canvas c=new Canvas(result);
                        Paint pp=new Paint();
                        pp.setAntiAlias(true);
                        pp.setStrokeWidth(app.dialogs.AppUtils.dpToPixels(context, 2));
                        pp.setColor(app.dialogs.AppUtils.getColorCompat(context,R.color.com_bottom_navigation_sep));
                        pp.setStyle(Paint.Style.STROKE);
                        int h=0;
                        for (Bitmap cur :
                                bitmaps) {
                            c.drawBitmap(cur, 0, h, null);
                            // A separator line is drawn at each page boundary, but not above the
                            // first page.
                            if(h>0)
                                c.drawLine(0,h,finalWidth,h, pp);
                            h+=cur.getHeight();
                        }
                    }
                    bitmaps.clear();
                } catch (OutOfMemoryError t) {
                    AppUtils.showToast(context, context.getString(R.string.com_image_oom), Toast.LENGTH_SHORT);
                } catch (Error t) {
                    AppUtils.showErrorToast(t, context);
                } catch (Exception t) {
                    AppUtils.showError(t, context);
                }
                finally {
                    // Both resources are closed even after a failure; renderer is still null if
                    // opening the descriptor failed.
                    FileExporter.closeQuietly(descriptor);
                    if (renderer != null) {
                        renderer.close();
                    }
                }
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    if (!AppUtils.isNullOrEmpty(path)) {
                        File f = new File(path);
                        // Missing or zero-length files are skipped, leaving result null.
                        if (f.exists() && f.length() > 0) {
                            ImageDecoder.Source source = ImageDecoder.createSource(f);
                            if (resize) {
                                // The Resize listener scales the image so its larger side is at
                                // most quality pixels.
                                result = ImageDecoder.decodeBitmap(source, new Resize(quality));
                            } else {
                                result = ImageDecoder.decodeBitmap(source);
                            }
                        }
                    }
                } catch (OutOfMemoryError t) {
                    AppUtils.showToast(context, context.getString(R.string.com_image_oom), Toast.LENGTH_SHORT);
                } catch (Error t) {
                    AppUtils.showErrorToast(t, context);
                } catch (Exception t) {
                    AppUtils.showError(t, context);
                }
            } else {
                try {
                    if (!AppUtils.isNullOrEmpty(path)) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first pass fills only outWidth and outHeight and allocates no
                        // pixels.
                        options.inJustDecodeBounds = true;//only check boundaries
                        BitmapFactory.decodeFile(path, options);
                        // The second pass decodes with the sample size from the measured bounds.
                        // Sampling is applied whether or not resize is set.
                        result=BitmapFactory.decodeFile(path, createSampledOptions(options, quality));
                    }
                } catch (OutOfMemoryError t) {
                    AppUtils.showToast(context, context.getString(R.string.com_image_oom), Toast.LENGTH_SHORT);
                } catch (Error t) {
                    AppUtils.showErrorToast(t, context);
                } catch (Exception t) {
                    AppUtils.showError(t, context);
                }
            }
        }
        return result;
    }

    //Builds decode options with inSampleSize set from the measured bounds
    public static BitmapFactory.Options createSampledOptions(BitmapFactory.Options options, int REQUIRED_SIZE) {
        // A fresh Options object leaves inJustDecodeBounds false, so this decode produces pixels.
        // The same size is required for both dimensions.
        BitmapFactory.Options result = new BitmapFactory.Options();
        result.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, REQUIRED_SIZE, REQUIRED_SIZE);
        return result;
    }

    public static int calculateInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive requested size, or an image already within bounds, keeps the sample size
        // at 1.
        if(reqHeight>0 && reqWidth>0) {
            if (outHeight > reqHeight || outWidth > reqWidth) {
                final int halfHeight = outHeight / 2;
                final int halfWidth = outWidth / 2;
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    // Example: for 4000x3000 with 70 requested, the halves are 2000 and 1500. The
                    // size doubles while 1500/size is at least 70, stopping at 32, which decodes
                    // about 125x93.
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    //Task for the queue
    public class ImageTask {
        /**
         * Null for plain image tasks; loadBitmap branches on this.
         */
        public String contact;
        public String path;
        public ImageView view;
        /**
         * 0 makes the displayer clear the view on failure; a non-zero value makes it show that
         * resource.
         */
        public int placeholderRes;

        public ImageTask(String url, ImageView imageView) {
            path = url;
            view = imageView;
            placeholderRes =0;
        }

        public ImageTask(String contact, String thumbId, ImageView view) {
            this.contact = contact;
            path = thumbId;
            this.view = view;
            this.placeholderRes = R.drawable.com_ic_person_grey_24dp;
        }
    }

    public class BitmapLoadRunnable implements Runnable {
        public ImageTask task;

        public BitmapLoadRunnable(ImageTask impl) {
            task = impl;
        }

        @Override
        public void run() {
            try {
                // Skips the decode entirely if the view was rebound before the task started.
                if (isViewReused(task))
                    return;
                Bitmap bitmap = loadBitmap(ImageLoader.this, task);
                // The result is cached even if the view has moved on, and null results are stored
                // too.
                memoryCache.put(task.path, bitmap);
                // Checked again because decoding takes time, during which the view may have been
                // rebound.
                if (isViewReused(task))
                    return;
                BitmapDisplayer bd = new BitmapDisplayer(bitmap, task);
                handler.post(bd);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    //Used to display bitmap in the UI thread
    public class BitmapDisplayer implements Runnable {
        public Bitmap bitmap;
        public ImageTask task;

        public BitmapDisplayer(Bitmap b, ImageTask impl) {
            bitmap = b;
            task = impl;
        }
        @Override
        public void run() {
            // Checked once more on the UI thread, since the view can be rebound between post and
            // run.
            if (isViewReused(task))
                return;
            if (bitmap != null) {
                task.view.setImageBitmap(bitmap);
            } else {
                if (task.placeholderRes==0) {
                    task.view.setImageBitmap(null);
                } else {
                    task.view.setImageResource(task.placeholderRes);
                }
            }
        }
    }

    /**
     * Decodes an image scaled down so that its larger side is at most maxSize pixels.
     */
    public static class Resize implements ImageDecoder.OnHeaderDecodedListener {
        public final int maxSize;

        public Resize(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
            // Example: a 4000x3000 image with maxSize 70 is decoded at 70x52.
            final int width = info.getSize().getWidth(), height = info.getSize().getHeight();
            final int larger = Math.max(width, height);
            // Images already within the limit decode at full size. Math.max(1, ...) keeps extreme
            // ratios from producing a zero side, for example 10000x5 becomes 70x1.
            if (larger > maxSize)
                decoder.setTargetSize(Math.max(1, width * maxSize / larger), Math.max(1, height * maxSize / larger));
        }
    }
}
