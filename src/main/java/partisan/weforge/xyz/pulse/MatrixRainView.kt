/*
 * Animates falling characters with one random glyph per column, moving each column down one text
 * height per frame and wrapping it to the top once it passes the bottom. onSizeChanged sets the
 * column count and random start heights, and onDraw needs these before its first pass because
 * yOffsets is lateinit.
 */
package partisan.weforge.xyz.pulse

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.View
import kotlin.random.Random

class MatrixRainView(context: ContextThemeWrapper) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GREEN
        // Text size in pixels also sets the column width and the fall step. At density 2 it is 10
        // px, so a 1080 px wide view gets 108 columns.
        textSize = 5f * resources.displayMetrics.density
        typeface = Typeface.MONOSPACE
    }

    private val charset = charArrayOf('0', '1', 'ア', 'イ', 'ウ', 'エ', 'オ', 'カ', 'キ', 'ク', 'ケ', 'コ')
    private val random = Random.Default
    private var columns = 0
    private lateinit var yOffsets: IntArray

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        for (i in 0 until columns) {
            val x = i * paint.textSize
            val y = yOffsets[i].toFloat()
            val char = charset[random.nextInt(charset.size)]

            paint.alpha = 255
            canvas.drawText(char.toString(), x, y, paint)

            // A dimmer copy one step above the glyph gives a short trail.
            paint.alpha = 100
            canvas.drawText(char.toString(), x, y - paint.textSize, paint)

            yOffsets[i] += paint.textSize.toInt()
            if (yOffsets[i] > height) {
                yOffsets[i] = 0
            }
        }
        // Queues the next frame, so onDraw runs again about every 50 ms.
        postInvalidateDelayed(50)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        columns = w / paint.textSize.toInt()
        yOffsets = IntArray(columns) { random.nextInt(h) }
    }
}
