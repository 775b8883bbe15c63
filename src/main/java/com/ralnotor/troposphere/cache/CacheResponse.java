/*
 * Immutable pairing of a requested URL with the bytes that Cache read for it; only classes in the
 * cache package can construct one.
 */
package com.ralnotor.troposphere.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * What the cache fetched for a URL: its bytes, or null when the fetch failed.
 */
public class CacheResponse {

    private final String url;
    private final byte[] data;

    CacheResponse(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }

    public String getURL() {
        return url;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * @return the fetched image, or null when nothing was fetched or it is no image.
     */
    public Drawable getDrawable(Resources resources) {
        // Decodes again on every call, so each call returns a separate Drawable; both null data
        // and bytes that are not a decodable image give null.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
    }
}
