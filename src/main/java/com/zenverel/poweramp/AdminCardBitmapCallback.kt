/*
 * Function object usable wherever a nullable-Bitmap callback is expected, bound to one image view.
 */
package com.zenverel.poweramp

import android.graphics.Bitmap
import android.widget.ImageView

/** Admin card: shows the loaded bitmap in the image view when one arrives. */
class AdminCardBitmapCallback(private val iv: ImageView) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        // A null bitmap leaves the view's current image unchanged.
        if (bmp != null) iv.setImageBitmap(bmp)
    }
}
