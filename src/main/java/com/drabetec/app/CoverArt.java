/*
 * Resolves a poster URL for a catalog item and loads it through PosterCache, using an asset map
 * from item id to cover URL as the last fallback. url must run first, because it records the
 * application context that load needs; until then load does nothing.
 */
package com.drabetec.app;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.Consumer;

import org.json.JSONObject;

/** 优先使用条目自带的封面地址，缺失时取内置封面表。 */
final class CoverArt {
    /**
     * Parsed once per process; if the asset cannot be read or parsed, an empty object is kept, so
     * the file is not read again.
     */
    private static JSONObject covers;
    private static Context app;

    static synchronized String url(Context context, JSONObject item) {
        app = context.getApplicationContext();
        if (covers == null) {
            try (InputStream input = context.getAssets().open("catalog-covers.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                covers = new JSONObject(output.toString("UTF-8"));
            } catch (Exception error) {
                covers = new JSONObject();
            }
        }
        // Fallback chain: coverUrl, then posterUrl, then the asset entry for the item's id.
        String original = item.optString("coverUrl", item.optString("posterUrl",
                covers.optString(item.optString("id"))));
        if (original.startsWith("http://")) original = "https://" + original.substring(7);
        return original.startsWith("https://") ? original : "";
    }

    static void load(String url, Consumer<Bitmap> consumer) {
        if (app != null) PosterCache.load(app, url, 540, consumer);
    }
}
