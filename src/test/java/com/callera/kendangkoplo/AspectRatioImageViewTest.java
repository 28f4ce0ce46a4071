/*
 * Each test builds an AspectRatioImageView from a synthetic AttributeSet through view, optionally
 * with a 100x50 ShapeDrawable and a referenced ancestor. It measures the view with given specs
 * through measure and compares the resulting "WxH" string with a size worked out by hand. The fit
 * attribute is passed as its raw value; the results show "1" deriving the height from the width,
 * "2" the width from the height, and "3" fitting inside both. The reference tests hang the view
 * under a FrameLayout with android.R.id.content or put it in its own window.
 */
package com.callera.kendangkoplo;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test per branch of onMeasure that gives its own size; the drawable is 100x50. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * widthRatio and heightRatio are only set together, along with a reference to
     * android:id/content, so a null widthRatio means no reference at all.
     */
    private static AspectRatioImageView view(String fit, boolean drawable, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (fit != null) b.addAttribute(R.attr.fit, fit);
        if (widthRatio != null) {
            // The reference is named by id, so it is only found when an ancestor carries that id.
            b.addAttribute(R.attr.referenceView, "@android:id/content");
            b.addAttribute(R.attr.widthRatio, widthRatio);
            b.addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = b.build();
        // The view has no parent here; the reference test adds it to one afterwards.
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        if (drawable) {
            ShapeDrawable d = new ShapeDrawable();
            d.setIntrinsicWidth(100);
            // With an intrinsic size of 100x50 the aspect ratio is 2:1, which every expected size
            // below keeps.
            d.setIntrinsicHeight(50);
            v.setImageDrawable(d);
        }
        return v;
    }

    private static String measure(AspectRatioImageView v, int widthSpec, int heightSpec) {
        v.measure(widthSpec, heightSpec);
        // Width and height go into one string so one assertion checks both and a failure shows
        // both.
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void fitBothContainsTheDrawableInsideThePadding() {
        AspectRatioImageView v = view("3", true, null, null);
        v.setPadding(10, 10, 10, 10);
        // Box 280x280 inside the padding: the width limits, factor 2.8.
        assertEquals("300x160", measure(v, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST)));
        // In a vertical scroll the height is unbounded: the width alone limits.
        assertEquals("300x160", measure(v, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(0, UNSPECIFIED)));
    }

    @Test
    public void fitWidthDerivesTheHeight() {
        AspectRatioImageView v = view("1", true, null, null);
        // The exact width 300 gives factor 300/100 = 3 and so height 50 × 3 = 150; the 1000 height
        // limit is not reached.
        assertEquals("300x150", measure(v, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST)));
    }

    @Test
    public void fitHeightDerivesTheWidth() {
        AspectRatioImageView v = view("2", true, null, null);
        // The exact height 100 gives factor 100/50 = 2 and so width 100 × 2 = 200.
        assertEquals("200x100", measure(v, makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(100, EXACTLY)));
    }

    @Test
    public void referenceAncestorCapsTheBoxAtItsShare() {
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(android.R.id.content);
        // The reference gets its 400x400 only through its LayoutParams; it is never measured or
        // laid out.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.addView(middle);
        // The view sits two levels below the reference, so the walk up has to pass the middle
        // FrameLayout.
        AspectRatioImageView v = view("3", true, "0.5", "0.25");
        middle.addView(v);
        // Box 200x100 (half of 400, a quarter of 400) instead of 300x300.
        int spec = makeMeasureSpec(300, AT_MOST);
        // min(300, 200) by min(300, 100) gives a 200x100 box, and the factor min(200/100, 100/50)
        // = 2 yields 200x100.
        assertEquals("200x100", measure(v, spec, spec));
        // Ratios of exactly 1 skip the ancestor, so the 400 reference would not cap a 500 box.
        AspectRatioImageView whole = view("3", true, "1.0", "1.0");
        middle.addView(whole);
        // Uncapped, 500x500 gives factor min(5, 10) = 5 and so 500x250; a cap of 400 would have
        // given 400x200.
        assertEquals("500x250", measure(whole, makeMeasureSpec(500, AT_MOST), makeMeasureSpec(500, AT_MOST)));
        // A reference that is no ancestor caps nothing: the walk ends at the window's root.
        AspectRatioImageView outside = view("3", true, "0.5", "0.25");
        // A window added through the WindowManager has its own root, so this view's parents never
        // include the activity's content view with that id.
        Robolectric.buildActivity(Activity.class).setup().get().getWindowManager()
                .addView(outside, new WindowManager.LayoutParams());
        // No cap applies, so the 300x300 box gives factor min(3, 6) = 3 and so 300x150.
        assertEquals("300x150", measure(outside, spec, spec));
    }

    @Test
    public void withoutFitOrDrawableItMeasuresAsAPlainImageView() {
        int spec = makeMeasureSpec(300, AT_MOST);
        // No fit: the drawable's own size.
        assertEquals("100x50", measure(view(null, true, null, null), spec, spec));
        // No drawable: nothing to fit, so nothing to measure.
        assertEquals("0x0", measure(view("3", false, null, null), spec, spec));
    }
}
