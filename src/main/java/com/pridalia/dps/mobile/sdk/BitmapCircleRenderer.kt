/*
 * Draws a filled circle in a random semi-transparent color, sized in density-independent units,
 * with optional white text centered on it. The second function wraps any bitmap in a drawable that
 * renders it clipped to a circle, so it can display the first function's output.
 */
package com.pridalia.dps.mobile.sdk

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.security.SecureRandom

object BitmapCircleRenderer {

    fun createCircleBitmap(diameter: Float, text: String?): Bitmap {
        val rnd = SecureRandom()
        // Alpha is fixed at 100 of 255, and each color channel is drawn from 0 to 255, so every
        // call gives a different tint.
        val color = Color.argb(
            100,
            rnd.nextInt(256),
            rnd.nextInt(256),
            rnd.nextInt(256)
        )

        val dm = Resources.getSystem().displayMetrics
        // Dividing densityDpi by 160 gives the scale factor. At 480 dpi the factor is 3, so a
        // diameter of 40 becomes 120 px with a radius of 60.
        val density = dm.densityDpi / 160f
        val scaledDiameter = diameter * density
        // The size is truncated to whole pixels, but the radius keeps the unrounded value.
        val pixelDiameter = scaledDiameter.toInt()
        val radius = scaledDiameter / 2f

        val output = Bitmap.createBitmap(pixelDiameter, pixelDiameter, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        // Clear pixels
        canvas.drawARGB(0, 0, 0, 0)

        // Draw background circle
        val paintCircle = Paint().apply {
            isAntiAlias = true
            setColor(color)
        }

        canvas.drawCircle(
            radius,
            radius, radius,
            paintCircle
        )

        // Draw text
        if (!text.isNullOrEmpty()) {
            val paintText = Paint().apply {
                this.color = Color.WHITE
                isAntiAlias = true
                // The text size equals the full circle diameter.
                textSize = 2 * radius
            }
            val bounds = Rect()
            paintText.getTextBounds(text, 0, text.length, bounds)

            // The glyph bounds are measured relative to the baseline, so subtracting their center
            // puts the text's middle on the circle's center. For example, bounds with top -80 and
            // bottom 0 have a center of -40, which gives yPos = 60 + 40 = 100.
            val xPos = radius - bounds.exactCenterX()
            val yPos = radius - bounds.exactCenterY()
            canvas.drawText(text, xPos, yPos, paintText)
        }

        return output
    }

    fun toRoundedDrawable(resources: Resources, bitmap: Bitmap): RoundedBitmapDrawable {
        return RoundedBitmapDrawableFactory.create(resources, bitmap).apply {
            isCircular = true
        }
    }
}
