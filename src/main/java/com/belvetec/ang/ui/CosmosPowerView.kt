/*
 * Draws the round connect button, and changes its look and its spoken description with the
 * connected and busy flags. setState is the only way to change those flags, and it redraws only
 * when one of them changes. It always resyncs the spinner animation. Drawing happens in a 100-unit
 * coordinate space centred on the view, so all shapes scale with the view size. The spinner runs
 * only while the view is busy, attached, shown, in a visible window and system animations are on.
 * The attach, detach and visibility callbacks keep that rule true.
 */
package com.belvetec.ang.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.LinearInterpolator
import android.widget.Button

class CosmosPowerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private val palette = CosmosTheme.palette(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private val shield = Path()
    private var connected = false
    private var busy = false
    /**
     * At most one animator exists at a time; it drives arcRotation from 0 to 360 degrees.
     */
    private var spinner: ValueAnimator? = null
    private var arcRotation = 0f
    private val accent = palette.accent
    private val cyan = palette.success

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        updateDescription()
    }

    fun setState(connected: Boolean, busy: Boolean) {
        // Compared before the fields are overwritten, so an unchanged state skips the description
        // update and the redraw.
        val changed = this.connected != connected || this.busy != busy
        this.connected = connected
        this.busy = busy
        if (changed) {
            updateDescription()
            invalidate()
        }
        // Called even when nothing changed, so a busy view that has since become visible can start
        // its spinner.
        syncAnimation()
    }

    private fun updateDescription() {
        contentDescription = when {
            busy && connected -> "Отключение"
            busy -> "Подключение"
            connected -> "Подключено. Нажмите, чтобы отключиться"
            else -> "Подключиться"
        }
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reported as a Button so accessibility services announce it as one.
        info.className = Button::class.java.name
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 248 dp before padding; at density 2 that is 496 px. resolveSize still lets the parent's
        // spec shrink or fix it.
        val size = (248f * resources.displayMetrics.density).toInt()
        setMeasuredDimension(
            View.resolveSize(paddingLeft + size + paddingRight, widthMeasureSpec),
            View.resolveSize(paddingTop + size + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width - paddingLeft - paddingRight
        val height = height - paddingTop - paddingBottom
        // 0.88 leaves room for shapes beyond 100 units. The outer focus ring at 112 units lands at
        // 0.9856 of half the content size, so it stays inside the box.
        val radius = (minOf(width, height) / 2f) * 0.88f
        if (radius <= 0f) return

        val centerX = paddingLeft + width / 2f
        val centerY = paddingTop + height / 2f
        val checkpoint = canvas.save()
        canvas.translate(centerX, centerY)
        // One unit equals radius/100 pixels, so the hard-coded radii below are percentages of the
        // button radius.
        val scale = radius / 100f
        canvas.scale(scale, scale)

        fill(canvas, 98f, palette.selected)
        ring(canvas, 98f, if (connected) accent else palette.border, 1f, if (connected) 165 else 230)
        ring(canvas, 86f, accent, 12f, if (connected) 42 else 26)

        // isPressed is read here; drawableStateChanged redraws on press so the fill follows the
        // finger.
        fill(canvas, 79f, if (isPressed) palette.selected else palette.panel)
        ring(canvas, 78.5f, accent, 0.7f, if (connected) 30 else 12)

        // Two arcs set 180 degrees apart rotate together with the spinner. The -90 offset starts
        // the main arc at the top.
        if (busy) {
            stroke(accent, 2.2f, 230)
            // 105 units puts the spinner outside the 98-unit outer ring.
            bounds.set(-105f, -105f, 105f, 105f)
            canvas.drawArc(bounds, arcRotation - 90f, 64f, false, paint)
            stroke(cyan, 1.5f, 145)
            canvas.drawArc(bounds, arcRotation + 90f, 24f, false, paint)
        } else if (connected) {
            stroke(cyan, 1.5f, 170)
            bounds.set(-104f, -104f, 104f, 104f)
            canvas.drawArc(bounds, -48f, 27f, false, paint)
        }

        // A disabled button draws its icon at alpha 100 instead of fully opaque.
        stroke(if (connected || busy) accent else palette.muted, 6.5f, if (isEnabled) 255 else 100)
        if (connected) {
            shield.reset()
            shield.moveTo(0f, -36f)
            shield.lineTo(29f, -24f)
            shield.quadTo(32f, -23f, 32f, -18f)
            shield.lineTo(32f, 7f)
            shield.cubicTo(32f, 23f, 14f, 36f, 0f, 43f)
            shield.cubicTo(-14f, 36f, -32f, 23f, -32f, 7f)
            shield.lineTo(-32f, -18f)
            shield.quadTo(-32f, -23f, -29f, -24f)
            shield.close()
            canvas.drawPath(shield, paint)
        } else {
            bounds.set(-34f, -29f, 34f, 39f)
            // A sweep of 276 degrees starting at -48 ends at 228. That leaves an 84-degree gap
            // centred on -90, the top, where the vertical line is drawn.
            canvas.drawArc(bounds, -48f, 276f, false, paint)
            canvas.drawLine(0f, -38f, 0f, -3f, paint)
        }

        if (isFocused && isEnabled) {
            ring(canvas, 108f, palette.ink, 3.4f, 255)
            ring(canvas, 112f, accent, 1.8f, 255)
        }
        canvas.restoreToCount(checkpoint)
    }

    private fun fill(canvas: Canvas, radius: Float, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        // Forces full opacity, because setting color also takes the colour's own alpha.
        paint.alpha = 255
        canvas.drawCircle(0f, 0f, radius, paint)
    }

    private fun ring(canvas: Canvas, radius: Float, color: Int, width: Float, alpha: Int) {
        stroke(color, width, alpha)
        canvas.drawCircle(0f, 0f, radius, paint)
    }

    private fun stroke(color: Int, width: Float, alpha: Int) {
        paint.style = Paint.Style.STROKE
        paint.color = color
        // Set after color, so this alpha replaces the colour's own alpha.
        paint.alpha = alpha
        paint.strokeWidth = width
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
    }

    /**
     * From API 26 the framework reports whether animators are on. Older versions read the global
     * duration scale, where 0 means animations are turned off and the default is 1.
     */
    private fun animationsEnabled(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ValueAnimator.areAnimatorsEnabled()
    } else {
        @Suppress("DEPRECATION")
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }

    private fun syncAnimation() {
        val shouldAnimate = busy && isAttachedToWindow && isShown && windowVisibility == VISIBLE &&
            animationsEnabled()
        if (shouldAnimate) {
            if (spinner == null) {
                spinner = ValueAnimator.ofFloat(0f, 360f).apply {
                    duration = 1_800L
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        arcRotation = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            }
        } else {
            spinner?.removeAllUpdateListeners()
            spinner?.cancel()
            spinner = null
            arcRotation = 0f
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        syncAnimation()
    }

    override fun onDetachedFromWindow() {
        // Listeners are removed before cancelling so no update reaches the view after it leaves
        // the window. onAttachedToWindow builds a new animator if one is still needed.
        spinner?.removeAllUpdateListeners()
        spinner?.cancel()
        spinner = null
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        syncAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        syncAnimation()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }
}
