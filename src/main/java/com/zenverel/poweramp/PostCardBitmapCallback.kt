/*
 * Bound to one image view and passed where a nullable-Bitmap callback is expected.
 */
package com.zenverel.poweramp

import android.graphics.Bitmap
import android.widget.ImageView

/** Post card: shows the loaded bitmap in the image view when one arrives. */
class PostCardBitmapCallback(private val iv: ImageView) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        // A null result keeps whatever image is already shown.
        if (bmp != null) iv.setImageBitmap(bmp)
    }
}
