/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, scaling to fill the room the
 * layout offers. The constructor reads the XML attributes once into final fields, and onMeasure
 * uses them each pass. The available width and height come from the measure specs, less padding.
 * They can be narrowed to a fraction of an ancestor's size, and are then turned into EXACTLY specs
 * for the adjusted sides before the work is handed to ImageView.onMeasure.
 */
package com.draderen.gotsevenalbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 2 of the adjust attribute; bit 1 sets adjustWidth, so an adjust value of 3
     * enables both.
     */
    private final boolean adjustHeight;
    private final double heightRatio;
    private final boolean adjustWidth;
    /**
     * -1 when the dependentView attribute is absent, which turns off the ancestor lookup in
     * onMeasure.
     */
    private final int dependentViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        this.dependentViewId = a.getResourceId(R.styleable.AspectRatioImageView_dependentView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // The ancestor lookup runs only when a dependent view is named and at least one ratio
        // differs from its default of 1.0.
        if (this.dependentViewId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            double width;
            double height;
            // Walk up the hierarchy to the view whose size limits this one
            ViewParent viewParent = getParent();
            while (true) {
                View parent = (View) viewParent;
                if (parent == null) {
                    break;
                }
                if (parent.getId() == this.dependentViewId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size; otherwise the ancestor's
                        // measured width is used. That may still be 0 if the ancestor has not been
                        // measured yet, in which case the check below leaves maxWidth unchanged.
                        if (lp.width > 0) {
                            width = lp.width;
                        } else {
                            width = parent.getMeasuredWidth();
                        }
                        width *= this.widthRatio;
                        width -= paddingWidth;
                        if (lp.height > 0) {
                            height = (lp.height * this.heightRatio) - paddingHeight;
                        } else {
                            height = (parent.getMeasuredHeight() * this.heightRatio) - paddingHeight;
                        }
                        // The ancestor can only shrink the available space, never enlarge it. For
                        // example, a 1000px ancestor with widthRatio 0.5 and 20px padding gives
                        // 480, which replaces a maxWidth of 700 but not one of 300.
                        if (width > 0.0d && maxWidth > width) {
                            maxWidth = width;
                        }
                        if (height > 0.0d && maxHeight > height) {
                            maxHeight = height;
                        }
                    }
                    // The loop stops at the first ancestor with the matching id, whether or not it
                    // has layout params.
                    break;
                }
                viewParent = parent.getParent();
            }
        }
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustWidth && this.adjustHeight) {
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Uses the smaller scale so the image fits both ways. For example, a 200x100 drawable
            // in 400x300 space gives factor min(2, 3) = 2, measuring 400x200 plus padding.
            // Math.abs keeps the factor non-negative when padding exceeds the spec size.
            double factor = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * factor) + 0.5d)) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * factor) + 0.5d)) + paddingHeight, MeasureSpec.EXACTLY));
        } else if (this.adjustWidth) {
            double intrinsicWidth = d.getIntrinsicWidth();
            if (intrinsicWidth > 0.0d) {
                // The width spec is passed through, and the height is derived from it. For
                // example, a 200x100 drawable with maxWidth 400 gets height 100*400/200 = 200,
                // plus padding; the 0.5 rounds to the nearest pixel.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (d.getIntrinsicHeight() * maxWidth / intrinsicWidth + 0.5d)) + paddingHeight, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustHeight) {
            double intrinsicHeight = d.getIntrinsicHeight();
            if (intrinsicHeight > 0.0d) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (d.getIntrinsicWidth() * maxHeight / intrinsicHeight + 0.5d)) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
