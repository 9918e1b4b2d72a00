package com.draderen.gotsevenalbumoffline;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** Measures AspectRatioImageView: its adjust flags and the limit set by its dependent ancestor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view with the given adjust flags (and ratios, when given) showing a 100 x 50 drawable. */
    private static AspectRatioImageView view(String adjust, String widthRatio, String heightRatio) {
        // adjust takes the flags width, height or width|height.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            // The ratios scale the size of the ancestor with this id.
            attrs.addAttribute(R.attr.dependentView, "@id/audio_download_notification")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(50);
        view.setImageDrawable(d);
        return view;
    }

    private static void assertMeasured(AspectRatioImageView view, int w, int h, int width, int height) {
        // w and h are MeasureSpecs, not pixels.
        view.measure(w, h);
        assertEquals("width", width, view.getMeasuredWidth());
        assertEquals("height", height, view.getMeasuredHeight());
    }

    @Test
    public void adjustsWidthHeightOrBothWithinTheSpec() {
        int w = makeMeasureSpec(300, AT_MOST);
        int h = makeMeasureSpec(120, AT_MOST);
        // width: the height follows the spec's width (50 * 300 / 100), the width stays the drawable's
        assertMeasured(view("width", null, null), w, h, 100, 150);
        // height: the width follows the spec's height (100 * 120 / 50), the height stays the drawable's
        assertMeasured(view("height", null, null), w, h, 240, 50);
        // both: scaled by min(300 / 100, 120 / 50) = 2.4
        assertMeasured(view("width|height", null, null), w, h, 240, 120);
    }

    @Test
    public void ancestorSizeTimesRatioLimitsTheSize() {
        AspectRatioImageView view = view("width|height", "0.5", "0.25");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Giving the parent the dependentView id makes it the ancestor whose size is scaled.
        parent.setId(R.id.audio_download_notification);
        // The parent is never measured, so its 300 x 100 comes from these layout params.
        parent.setLayoutParams(new ViewGroup.LayoutParams(300, 100));
        parent.addView(view);
        // limits 300 * 0.5 = 150 and 100 * 0.25 = 25: scaled by min(150 / 100, 25 / 50) = 0.5
        int spec = makeMeasureSpec(1000, EXACTLY);
        // EXACTLY 1000 is far above both limits, so the ancestor decides the size.
        assertMeasured(view, spec, spec, 50, 25);
    }
}
