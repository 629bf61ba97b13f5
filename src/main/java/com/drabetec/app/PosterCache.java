/*
 * Loads poster bitmaps by URL from three tiers in turn: a static in-memory LRU, files in the app's
 * cache folder, then the network. load() answers at once on a memory hit. Otherwise it queues a
 * task on a two-thread pool that downloads to a ".part" file and renames it, decodes a downsampled
 * bitmap, stores it in the LRU and posts it to the main thread. bind() wraps load() for an
 * ImageView and uses the view's tag to drop results meant for an earlier URL. trimMemory() empties
 * only the memory tier.
 */
package com.drabetec.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Posters: the downloaded bytes stay in the app's cache folder, the decoded bitmaps in a memory
 * LRU keyed by URL. Results reach the consumer on the main thread; a failure delivers nothing.
 */
final class PosterCache {
    /**
     * The budget is an eighth of the maximum heap, counted in bytes because sizeOf returns each
     * bitmap's byte count; with a 256 MB heap, 32 MB of bitmaps fit before the least recently used
     * ones are evicted.
     */
    private static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
            };
    /**
     * Two workers limit how many downloads and decodes run at once; further requests wait in the
     * queue.
     */
    private static final ExecutorService loader = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());

    static void load(Context context, String url, int width, Consumer<Bitmap> consumer) {
        Bitmap cached = memory.get(url);
        // A memory hit calls the consumer synchronously on the caller's thread, and the width is
        // not consulted, so a bitmap decoded for one width is reused for any width.
        if (cached != null) { consumer.accept(cached); return; }
        File folder = new File(context.getCacheDir(), "posters");
        loader.execute(() -> {
            try {
                // The name joins the URL's hash in hex with its length, so hash 0x1a2b and length
                // 40 give "1a2b-40"; two URLs that match in both share one file.
                File file = new File(folder, Integer.toHexString(url.hashCode()) + "-" + url.length());
                if (!file.isFile()) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    try (InputStream input = connection.getInputStream()) {
                        folder.mkdirs();
                        // The bytes go to a ".part" name first, so an interrupted download never
                        // leaves a file that the isFile check would take as complete.
                        File partial = new File(folder, file.getName() + ".part");
                        Files.copy(input, partial.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        if (!partial.renameTo(file)) return;
                    } finally {
                        connection.disconnect();
                    }
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This bounds-only pass reads the image's size without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Halves the decode size while it stays at least as wide as asked for.
                int sample = 1;
                while (options.outWidth / (sample * 2) >= width) sample *= 2;
                options.inJustDecodeBounds = false;
                // The sample is a power of two. With outWidth 2000 and width 540: 2000/2 = 1000 ≥
                // 540 gives 2, then 2000/4 = 500 < 540 stops, so the image decodes about 1000
                // pixels wide.
                options.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) return;
                memory.put(url, bitmap);
                // Delivery is posted to the main looper, so consumers may touch views.
                main.post(() -> consumer.accept(bitmap));
            } catch (Exception ignored) {
            }
        });
    }

    /** Loads into the view unless it has been given another URL since. */
    static void bind(ImageView view, String url) {
        // The tag records the most recently bound URL, so a slower, earlier load that finishes
        // later fails the check below and is dropped.
        view.setTag(url);
        load(view.getContext(), url, 540, bitmap -> {
            if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
        });
    }

    static void trimMemory() {
        // Only decoded bitmaps are dropped; files in the posters folder remain, so later loads
        // read from disk without the network.
        memory.evictAll();
    }
}
