package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void smoke() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("Kendang Koplo", a.getString(R.string.app_name));
        AspectRatioImageView v = new AspectRatioImageView(a, null);
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(100, v.getMeasuredWidth());
    }
}
