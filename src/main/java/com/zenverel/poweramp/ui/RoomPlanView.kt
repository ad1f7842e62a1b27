/*
 * Draws a top-down room diagram using only Canvas calls. It shows the walls with a thicker,
 * labelled front wall, a dashed centre axis, two full-range and two sub speaker boxes joined by
 * dashed lines to the listening spot, a phone icon at that spot, and a one-row legend.
 * onSizeChanged fits a 1.6:1 room rectangle into the padded view and stores it in room. onDraw
 * then places every element as a fraction of that rectangle, so nothing is drawn until a size
 * exists. The shared Paint objects are recoloured right before each use.
 */
package com.zenverel.poweramp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * 房间俯视示意图（鸟瞰）：
 *   - 顶部一面墙 = 前墙 = 正面；左墙 / 右墙 / 底墙
 *   - 房间中央一道虚线 = 中轴线
 *   - 左右各 1 只全频 + 1 只超低 = 4 只音箱，各自用虚线连到听音位
 *   - 听音位画一个手机 = 手机摆放位置
 *
 * 全部自绘，不依赖任何图片资源。
 */
class RoomPlanView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Multipliers from design units to pixels; sp uses scaledDensity, so text also follows the
     * user's font-size setting.
     */
    private val dp = resources.displayMetrics.density
    private val sp = resources.displayMetrics.scaledDensity
    private fun toDp(v: Float) = v * dp
    private fun toSp(v: Float) = v * sp

    // 配色 —— 暗色模式（默认）。调用方可 setPalette() 重新上色
    private var colorWall: Int = Color.parseColor("#4B5866")
    private var colorFront: Int = Color.parseColor("#22C55E")
    private var colorFull: Int = Color.parseColor("#22D3EE")
    private var colorSub: Int = Color.parseColor("#F59E0B")
    private var colorPath: Int = Color.parseColor("#33FFFFFF")
    private var colorText: Int = Color.parseColor("#B9C4CE")
    /**
     * colorDim and colorSweet are not touched by setPalette, so they keep these defaults.
     */
    private var colorDim: Int = Color.parseColor("#7C8894")
    private var colorSweet: Int = Color.parseColor("#F1F5F9")

    private val wallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = toDp(1.6f)
    }
    private val frontPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = toDp(3f)
    }
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val boxStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = toDp(1.2f)
    }
    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = toDp(1f)
        // Connection lines use dashes of 5dp on and 4dp off; the axis below uses a sparser 3dp on
        // and 5dp off.
        pathEffect = DashPathEffect(floatArrayOf(toDp(5f), toDp(4f)), 0f)
    }
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = toDp(1f)
        pathEffect = DashPathEffect(floatArrayOf(toDp(3f), toDp(5f)), 0f)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = toSp(10.5f) }
    private val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = toSp(9f) }
    private val sweetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * Fitted room bounds in pixels; stays empty until onSizeChanged runs, which onDraw checks
     * before drawing.
     */
    private val room = RectF()

    /** 重新设置配色并重绘 */
    fun setPalette(wall: Int, front: Int, full: Int, sub: Int, text: Int) {
        // Only these five colours change; path, dim, sweet and the hard-coded colours in onDraw
        // stay as they are.
        colorWall = wall; colorFront = front; colorFull = full; colorSub = sub
        colorText = text
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 顶部留 22dp(给前墙标签) 底部留 34dp (给底排图例) ; 房间区域居中显示
        val padH = toDp(16f)
        val padTop = toDp(22f)
        val padBottom = toDp(34f)
        // On a view shorter than 56dp, contentH is negative, so the room gets a negative size and
        // onDraw skips drawing.
        val contentH = h - padTop - padBottom
        val contentW = w - 2 * padH
        // 房间长宽比 1.6:1
        val ratio = 1.6f
        val rw = contentW
        val rh = rw / ratio
        // Width-limited unless the 1.6:1 height overflows. At density 1, 360x300px gives contentW
        // 328 and contentH 244, so rh=205, the room is 328x205 and top=41.5. At 360x200,
        // contentH=144 < 205, so the room is 230.4x144 and left=64.8.
        val finalH = if (rh > contentH) contentH else rh
        val finalW = if (rh > contentH) finalH * ratio else rw
        val left = (w - finalW) / 2f
        val top = padTop + (contentH - finalH) / 2f
        room.set(left, top, left + finalW, top + finalH)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Guards against drawing before layout or with a degenerate room.
        if (room.width() <= 0f) return
        val L = room.left; val T = room.top; val R = room.right; val B = room.bottom
        val W = room.width(); val H = room.height()

        // === 墙 (左/右/底)；前墙加粗 + 绿色代表正面 ===
        wallPaint.color = colorWall
        canvas.drawLine(L, T, L, B, wallPaint)
        canvas.drawLine(R, T, R, B, wallPaint)
        canvas.drawLine(L, B, R, B, wallPaint)
        frontPaint.color = colorFront
        canvas.drawLine(L, T, R, T, frontPaint)
        smallPaint.color = colorFront
        // The baseline sits 6dp above the front wall, inside the 22dp top padding.
        canvas.drawText("前墙 · 正面", L + toDp(4f), T - toDp(6f), smallPaint)

        // === 中轴虚线 ===
        axisPaint.color = Color.parseColor("#2A333D")
        // The axis colour is fixed here and does not follow setPalette.
        canvas.drawLine(L + W / 2f, T, L + W / 2f, B, axisPaint)

        // === 各点坐标（在 room 内部比例） ===
        // 听音位在中轴线上，偏下
        val sweetX = L + W * 0.50f
        val sweetY = T + H * 0.66f
        // 超低：靠近前墙，中轴线两侧，left x≈0.34W，right x≈0.66W
        val subLX = L + W * 0.34f; val subLY = T + H * 0.115f
        val subRX = L + W * 0.66f; val subRY = T + H * 0.115f
        // 全频：靠近左右两侧墙面
        val fL2X = L + W * 0.115f; val fL2Y = T + H * 0.300f
        val fR2X = L + W * 0.885f; val fR2Y = T + H * 0.300f

        // === 音辐连接线（虚线，从各 driver 到听音位） ===
        pathPaint.color = colorPath
        // Lines are drawn before the speaker boxes so the boxes cover the line ends at each
        // driver.
        listOf(floatArrayOf(fL2X, fL2Y), floatArrayOf(fR2X, fR2Y),
               floatArrayOf(subLX, subLY), floatArrayOf(subRX, subRY)).forEach {
            canvas.drawLine(it[0], it[1], sweetX, sweetY, pathPaint)
        }

        // === 全频音箱 + 超低盒 ===
        val boxW = W * 0.085f; val boxH = H * 0.085f
        drawSpeaker(canvas, fL2X, fL2Y, boxW, boxH, colorFull, full = true)
        drawSpeaker(canvas, fR2X, fR2Y, boxW, boxH, colorFull, full = true)
        drawSpeaker(canvas, subLX, subLY, boxW * 1.18f, boxH * 1.00f, colorSub, full = false)
        drawSpeaker(canvas, subRX, subRY, boxW * 1.18f, boxH * 1.00f, colorSub, full = false)
        textPaint.color = colorFull
        // 全频标签放在箱子内侧
        canvas.drawText("左全频", fL2X + boxW * 0.62f, fL2Y + toSp(3.5f), textPaint)
        val fRl = textPaint.measureText("右全频")
        canvas.drawText("右全频", fR2X - boxW * 0.62f - fRl, fR2Y + toSp(3.5f), textPaint)

        textPaint.color = colorSub
        // 低音标签放在箱子下方
        val slw = textPaint.measureText("左超低"); canvas.drawText("左超低", subLX - slw / 2f, subLY + boxH * 0.5f + toSp(12f), textPaint)
        val srw = textPaint.measureText("右超低"); canvas.drawText("右超低", subRX - srw / 2f, subRY + boxH * 0.5f + toSp(12f), textPaint)

        // === 听音位 (圆圈 + 中心点 + 手机) ===
        val rp = W * 0.075f
        // pathPaint is reused for the ring; onDraw sets its colour again before drawing the dashed
        // lines.
        pathPaint.color = Color.parseColor("#5522C55E")
        canvas.drawCircle(sweetX, sweetY, rp, pathPaint)
        sweetPaint.color = colorSweet
        canvas.drawCircle(sweetX, sweetY, toDp(3.2f), sweetPaint)
        // 手机
        val pW = W * 0.036f; val pH = W * 0.064f
        // Fill first, then outline over the same rounded rect, so the outline stays visible. The
        // phone's height is also based on W, which keeps its shape fixed.
        boxPaint.color = Color.parseColor("#1B222C")
        canvas.drawRoundRect(
            sweetX - pW / 2f, sweetY - pH / 2f, sweetX + pW / 2f, sweetY + pH / 2f,
            toDp(2f), toDp(2f), boxPaint
        )
        boxStroke.color = colorSweet
        canvas.drawRoundRect(
            sweetX - pW / 2f, sweetY - pH / 2f, sweetX + pW / 2f, sweetY + pH / 2f,
            toDp(2f), toDp(2f), boxStroke
        )
        smallPaint.color = colorText
        val sweetLabel = "听音位 · 手机放这里"
        // Centred on the axis, 6dp above the bottom wall.
        canvas.drawText(sweetLabel, sweetX - smallPaint.measureText(sweetLabel) / 2f, B - toDp(6f), smallPaint)

        // === 底部图例 (单行) ===
        val legendY = height - toDp(10f)
        var lx = L
        smallPaint.color = colorFull
        canvas.drawRect(lx, legendY - toDp(7f), lx + toDp(8f), legendY + toDp(1f),
            boxPaint.apply { color = colorFull })
        smallPaint.color = colorText
        canvas.drawText("全频", lx + toDp(11f), legendY, smallPaint)
        // Legend items advance by a fixed 52dp, whatever the label width.
        lx += toDp(52f)
        smallPaint.color = colorSub
        canvas.drawRect(lx, legendY - toDp(7f), lx + toDp(8f), legendY + toDp(1f),
            boxPaint.apply { color = colorSub })
        smallPaint.color = colorText
        canvas.drawText("超低", lx + toDp(11f), legendY, smallPaint)
        lx += toDp(52f)
        smallPaint.color = colorDim
        canvas.drawText("虚线 = 直达声路径", lx, legendY, smallPaint)
    }

    /** 画单只音箱：深色外壳 + 彩色描边 + 底部色带 + 喇叭块 */
    private fun drawSpeaker(c: Canvas, cx: Float, cy: Float, w: Float, h: Float, color: Int, full: Boolean) {
        // 壳
        boxPaint.color = Color.parseColor("#161C24")
        // Shell fill, outline, bottom strip and driver block are drawn in this order so each
        // paints over the last. boxPaint keeps the speaker colour afterwards.
        c.drawRect(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f, boxPaint)
        boxStroke.color = color
        c.drawRect(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f, boxStroke)
        // 底部色带
        boxPaint.color = color
        c.drawRect(cx - w * 0.30f, cy + h / 2f - toDp(2.2f),
                   cx + w * 0.30f, cy + h / 2f - toDp(0.6f), boxPaint)
        // 喇叭（超低的更大）
        if (full) {
            // Full-range driver block is 0.32w by 0.24h; the sub block below is 0.48w by 0.34h.
            // Both sit above the box centre.
            c.drawRect(cx - w * 0.16f, cy - h * 0.18f, cx + w * 0.16f, cy + h * 0.06f, boxPaint)
        } else {
            c.drawRect(cx - w * 0.24f, cy - h * 0.22f, cx + w * 0.24f, cy + h * 0.12f, boxPaint)
        }
    }
}
