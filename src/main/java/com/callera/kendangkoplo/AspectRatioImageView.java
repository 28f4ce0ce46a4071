/*
 * Sizes an ImageView so its box keeps the drawable's intrinsic aspect ratio, fitting to the
 * available width, the height or both, as chosen by XML attributes. The constructor reads those
 * attributes once into final fields. onMeasure can first shrink the available space to a fraction
 * of a chosen ancestor's size. It then scales the drawable and hands EXACTLY specs to ImageView's
 * own measuring.
 */
package com.callera.kendangkoplo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;               // Fit to width?
    private final boolean fitHeight;              // Fit to height?

    /**
     * -1 when the attribute is absent, and that value turns off the ancestor clamp in onMeasure.
     */
    private final int referenceViewId;            // Reference view's ID

    /**
     * Fraction of the reference view's width the view may use, 1.0 by default; when both ratios
     * are 1.0 no ancestor is searched even if a reference id is set.
     */
    private final double widthRatio;              // Width ratio
    private final double heightRatio;             // Height ratio


    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The styled array is recycled at the end of the constructor, so every attribute must be
        // read before that call.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit mask: bit 1 fits width and bit 2 fits height, so 3 fits both. The
        // default 0 fits neither, and onMeasure then falls back to plain ImageView measuring.
        fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
        fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

	@Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Works in content pixels: the spec sizes minus padding are clamped and scaled, and
        // padding is added back before the EXACTLY specs are built.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        double clampedWidth = width - hPadding;
        double clampedHeight = height - vPadding;

        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Climbs the parents until one has the reference id or the chain reaches a parent that
            // is not a View, such as the view root; with no match the spec sizes stand.
            while (parent instanceof View) {
                final View parentView = (View)parent;
                if (parentView != null && parentView.getId() == referenceViewId) {
                    // Clamp to reference view's dimensions, adjusted for our own padding
                    final ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
                    if (parentLayout != null) {
                        // A positive layout size, a fixed dimension, is used as is; MATCH_PARENT
                        // and WRAP_CONTENT are negative, so the ancestor's last measured size is
                        // used instead, which can be 0 before its first measure pass.
                        final double refWidth = parentLayout.width > 0 ? parentLayout.width : parentView.getMeasuredWidth();
                        final double refHeight = parentLayout.height > 0 ? parentLayout.height : parentView.getMeasuredHeight();

                        // For example, a 1000 px reference with widthRatio 0.5 and 20 px of
                        // horizontal padding gives maxWidth 480; a limit of 0 or less is ignored.
                        final double maxWidth = refWidth * widthRatio - hPadding;
                        final double maxHeight = refHeight * heightRatio - vPadding;
                        if (maxWidth > 0.0 && clampedWidth > maxWidth) {
                            clampedWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && clampedHeight > maxHeight) {
                            clampedHeight = maxHeight;
                        }
                    }

                    // Only the nearest matching ancestor counts.
                    break;
                }

                parent = parentView.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                // Contain within the bounding box
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size, such as a color, report -1, so they get
                // plain ImageView measuring.
                if (dw > 0 && dh > 0) {
                    final double fitRatioWidth = Math.abs(clampedWidth / dw);
                    final double fitRatioHeight = Math.abs(clampedHeight / dh);
                    // An UNSPECIFIED axis, as in a scrolling container, sets no bound of its own.
                    final double fitRatio = heightMode == MeasureSpec.UNSPECIFIED ? fitRatioWidth
                            : widthMode == MeasureSpec.UNSPECIFIED ? fitRatioHeight
                            : Math.min(fitRatioWidth, fitRatioHeight);
                    // Example: a 200x100 drawable in a 400x400 content box gives ratios 2.0 and
                    // 4.0; the smaller, 2.0, yields 400x200, rounded by adding 0.5 before
                    // truncating, plus padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)((dw * fitRatio) + 0.5) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)((dh * fitRatio) + 0.5) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                // The width spec is passed on unchanged, so the clamp only shapes the computed
                // height; e.g. 300 px of content width with a 200x100 drawable gives 150 px plus
                // vertical padding.
                final double dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    final double dh = d.getIntrinsicHeight();
                    final int imageHeight = (int)((clampedWidth * dh / dw) + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                // Mirror of the width case: the height spec stays and the width follows the
                // drawable's ratio from the clamped height.
                final double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    final double dw = d.getIntrinsicWidth();
                    final int imageWidth = (int)((clampedHeight * dw / dh) + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No drawable yet, so nothing to fit.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
