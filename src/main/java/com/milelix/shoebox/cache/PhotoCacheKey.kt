package com.milelix.shoebox.cache

import com.bumptech.glide.load.Key
import java.security.MessageDigest

data class PhotoCacheKey constructor(val key: String, val size: PhotoSize) : Key {
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Equal key and size give equal digest bytes, so they share one disk cache entry.
        messageDigest.update(toString().toByteArray(Key.CHARSET))
    }

    // The digest is built from this text, so its form must stay fixed.
    override fun toString(): String {
        return "Photo(key=$key, size=$size)"
    }
}
