/*
 * Binding puts the target and this view in a private Frame at the target's old place, with both
 * filling it. Measuring keeps the badge from widening the frame. onDraw paints a circle or pill at
 * the gravity corner with the number centred in it. Each setter stores its value and invalidates,
 * so the next draw shows it.
 */
package com.pelsaro.and.vote.util.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Draws a red badge over the view it is bound to. Binding puts the target and the badge in a frame
 * that takes the target's place; binding a new badge to the same target replaces the old one.
 */
public class QBadgeView extends View implements Badge {

    /**
     * 0 by default, so nothing is drawn until a number is set.
     */
    private int number;
    private int gravity = Gravity.END | Gravity.TOP;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QBadgeView(Context context) {
        super(context);
        paint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(11));
        // Shadows on shapes need a software layer on older hardware rendering.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    public Badge bindTarget(View target) {
        // The target must already sit in a ViewGroup. Its parent is a Frame only when a badge was
        // bound to it before.
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof Frame) {
            // Walking backwards keeps removals from shifting the children not yet checked.
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                if (parent.getChildAt(i) instanceof QBadgeView) {
                    parent.removeViewAt(i);
                }
            }
            parent.addView(this);
        } else {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            Frame frame = new Frame(getContext());
            frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frame.addView(this);
            // The frame takes the target's index and layout params, so the surrounding layout sees
            // no change.
            parent.addView(frame, index, lp);
        }
        return this;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        if (showShadow) {
            // A 1.5dp blur, shifted 1dp down.
            paint.setShadowLayer(dp(1.5f), 0, dp(1), 0x55000000);
        } else {
            paint.clearShadowLayer();
        }
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        invalidate();
        return this;
    }

    /**
     * Takes no room of its own, so a wrap_content frame sizes to the target; the frame then
     * stretches the badge over it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(exactly(widthMeasureSpec), exactly(heightMeasureSpec));
    }

    private static int exactly(int spec) {
        // Any other mode gives 0, so under wrap_content the badge asks for no space.
        return MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(spec) : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (number == 0) {
            return;
        }
        String text = number < 0 ? "" : number > 99 ? "99+" : String.valueOf(number);
        float r = number < 0 ? dp(4) : dp(8);
        // Half of the extra width that text longer than the circle needs.
        float extra = Math.max(0, textPaint.measureText(text) + dp(4) - 2 * r) / 2;
        float margin = dp(4);
        // getAbsoluteGravity turns START and END into LEFT and RIGHT for the layout direction, so
        // the default END is RIGHT in a left-to-right layout.
        int hg = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vg = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // With the default END|TOP on a 48dp-wide view, cx = 48 - 4 - 8 = 36dp and cy = 4 + 8 =
        // 12dp, so the circle spans 28 to 44dp across.
        float cx = hg == Gravity.LEFT ? margin + r + extra
                : hg == Gravity.CENTER_HORIZONTAL ? getWidth() / 2f : getWidth() - margin - r - extra;
        // No vertical flag, or CENTER_VERTICAL, puts the badge at mid-height.
        float cy = vg == Gravity.TOP ? margin + r
                : vg == Gravity.BOTTOM ? getHeight() - margin - r : getHeight() / 2f;
        // A corner radius of r makes the ends round: a circle when extra is 0, a pill otherwise.
        canvas.drawRoundRect(new RectF(cx - r - extra, cy - r, cx + r + extra, cy + r), r, r, paint);
        if (number > 0) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // ascent is negative, so this baseline centres the glyphs on cy.
            canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }

    /** The frame that holds a target and its badge, both filling it. */
    private static class Frame extends FrameLayout {
        /**
         * Frame is private, so only frames made by bindTarget pass its instanceof check; an
         * ordinary FrameLayout parent still gets wrapped.
         */
        Frame(Context context) {
            super(context);
        }
    }
}
