/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio. The constructor reads a fit-mode
 * bit mask, an optional ancestor id and two ratios from XML attributes. onMeasure first narrows
 * the available content size to a fraction of that ancestor's size. It then forces one or both
 * dimensions to EXACTLY values derived from the drawable's intrinsic size, depending on which fit
 * bits are set. If there is no drawable, no usable intrinsic size or no fit bit, measuring falls
 * back to ImageView's own.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Measures the view to preserve the aspect ratio of its drawable within the available
 * layout bounds. Measuring can be driven by the width, the height, or both.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 0x1 of fitMode; a value of 3 sets this and heightDriven, and the default 0 sets neither.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    /**
     * -1 means no ancestor is consulted.
     */
    private final int ratioParentId;
    /**
     * Fractions applied to the ancestor's width and height; when both are 1.0 the ancestor is
     * ignored even if an id is given.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so themed defaults apply before the
        // 1f and 0 fallbacks below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x1) == 0x1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x2) == 0x2;
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();

        // Content sizes without padding; padding is added back when the final EXACTLY specs are
        // built.
        double availW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double availH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // The ancestor search runs only when an id was given and at least one ratio differs from
        // 1.
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Traverse ancestors to find the one whose id matches ratioParentId
            ViewParent p = getParent();
            // The walk ends at the first parent that is not a View; if no ancestor has the id,
            // availW and availH stay as taken from the specs.
            while (p instanceof View) {
                View v = (View) p;
                int id = v.getId();
                if (id == ratioParentId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used instead, which is
                        // 0 before it has been measured. Example: width 400, widthRatio 0.5,
                        // horizontal padding 20 gives parentW 180, and an availW of 300 drops to
                        // 180.
                        double parentW = (params.width > 0) ? params.width : v.getMeasuredWidth();
                        double parentH = (params.height > 0) ? params.height : v.getMeasuredHeight();
                        parentW *= widthRatio;
                        parentW -= paddingW;
                        parentH *= heightRatio;
                        parentH -= paddingH;
                        // The cap can only shrink the available size, and only when the derived
                        // value is positive.
                        if (parentW > 0) {
                            if (availW > parentW)
                                availW = parentW;
                        }
                        if (parentH > 0) {
                            if (availH > parentH)
                                availH = parentH;
                        }
                    }
                    break;
                }
                else {
                    p = v.getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (widthDriven && heightDriven) {
                double destW = d.getIntrinsicWidth();
                double destH = d.getIntrinsicHeight();
                // Both sizes must be positive; drawables without an intrinsic size report -1.
                // Example: a 200x100 drawable in 300x300 gives scaleW 1.5 and scaleH 3, so scale
                // 1.5 and a content size of 300x150 plus padding.
                if (destW > 0 && destH > 0) {
                    // Fit the drawable into the available bounds.
                    double scaleW = Math.abs(availW / destW);
                    double scaleH = Math.abs(availH / destH);

                    // Choose the smaller scaler
                    double scale = Math.min(scaleW, scaleH);

                    // Force the new dimensions into the measure spec
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + destW * scale) + paddingW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(0.5 + destH * scale) + paddingH, MeasureSpec.EXACTLY));
                    return;
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (widthDriven) {
                // The width spec is passed through unchanged, and the height follows from availW.
                // Example: availW 300 with a 200x100 drawable gives a height of 150 plus vertical
                // padding.
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    double h = d.getIntrinsicHeight();

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int)(0.5 + availW * h / w) + paddingH,
                                    MeasureSpec.EXACTLY));
                    return;
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (heightDriven) {
                // The mirror of the width-driven case: the height spec stays, and the width is
                // availH * w / h plus horizontal padding.
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double w = d.getIntrinsicWidth();

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + availH * w / h) + paddingW, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
