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
    private final boolean adjustHeight;
    private final double heightRatio;
    private final boolean adjustWidth;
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
        this.widthRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int size1, int size2) {
        MeasureSpec.getMode(size1);
        MeasureSpec.getMode(size2);
        MeasureSpec.getSize(size1);
        MeasureSpec.getSize(size2);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = (double) (MeasureSpec.getSize(size1) - paddingWidth);
        double maxHeight = (double) (MeasureSpec.getSize(size2) - paddingHeight);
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
                        if (lp.width > 0) {
                            width = (double) lp.width;
                        } else {
                            width = (double) parent.getMeasuredWidth();
                        }
                        width *= this.widthRatio;
                        width -= (double) paddingWidth;
                        if (lp.height > 0) {
                            height = (((double) lp.height) * this.heightRatio) - ((double) paddingHeight);
                        } else {
                            height = (((double) parent.getMeasuredHeight()) * this.heightRatio) - ((double) paddingHeight);
                        }
                        if (width > 0.0d && maxWidth > width) {
                            maxWidth = width;
                        }
                        if (height > 0.0d && maxHeight > height) {
                            maxHeight = height;
                        }
                    }
                    break;
                }
                viewParent = parent.getParent();
            }
        }
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(size1, size2);
        } else if (this.adjustWidth && this.adjustHeight) {
            double intrinsicWidth = (double) d.getIntrinsicWidth();
            double intrinsicHeight = (double) d.getIntrinsicHeight();
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(size1, size2);
                return;
            }
            double factor = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * factor) + 0.5d)) + paddingWidth, 1073741824), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * factor) + 0.5d)) + paddingHeight, 1073741824));
        } else if (this.adjustWidth) {
            double intrinsicWidth = (double) d.getIntrinsicWidth();
            if (intrinsicWidth > 0.0d) {
                super.onMeasure(size1, MeasureSpec.makeMeasureSpec(((int) ((((double) d.getIntrinsicHeight()) * maxWidth) / intrinsicWidth + 0.5d)) + paddingHeight, 1073741824));
                return;
            }
            super.onMeasure(size1, size2);
        } else if (this.adjustHeight) {
            double intrinsicHeight = (double) d.getIntrinsicHeight();
            if (intrinsicHeight > 0.0d) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((((double) d.getIntrinsicWidth()) * maxHeight) / intrinsicHeight + 0.5d)) + paddingWidth, 1073741824), size2);
                return;
            }
            super.onMeasure(size1, size2);
        } else {
            super.onMeasure(size1, size2);
        }
    }
}
