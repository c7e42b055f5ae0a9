/*
 * Checks AspectRatioImageView's measuring with a 2:1 shape drawable under Robolectric. The measure
 * helper builds a view from XML-style attributes and measures it with the given specs. Each test
 * compares the measured size with the spec limit on the constrained side and with the image ratio
 * on the other side.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 100x50 image: the constrained side follows the limit, the other side the ratio. */
    private static AspectRatioImageView measure(String constrainMode, int widthSpec, int heightSpec) {
        Context context = RuntimeEnvironment.getApplication();
        // constrainMode is passed as its flag names, as a layout file would give it, so
        // "width|height" sets both flags.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrainMode, constrainMode).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        // Measured without a parent, so only the two specs limit the size.
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void sizesItselfByTheImageRatioAlongTheConstrainedSide() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int exactly150 = MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

        // Width fixed at 300: height is 300 × 50 / 100 = 150, inside the 1000 limit.
        AspectRatioImageView byWidth = measure("width", exactly300, atMost1000);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // Height fixed at 150: width is 150 × 100 / 50 = 300.
        AspectRatioImageView byHeight = measure("height", atMost1000, exactly150);
        assertEquals(300, byHeight.getMeasuredWidth());
        assertEquals(150, byHeight.getMeasuredHeight());

        // Both flags: fits inside 300x200 keeping the ratio, so the width limit wins.
        AspectRatioImageView byBoth = measure("width|height", exactly300,
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(300, byBoth.getMeasuredWidth());
        assertEquals(150, byBoth.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoParentCarriesLeavesTheSpecLimits() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Built on an activity so that, once set as content, the view has real parents for the
        // relativeToId lookup; none of them carries that id.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrainMode, "width")
                .addAttribute(R.attr.relativeToId, "@id/recycler")
                .addAttribute(R.attr.widthFactor, "0.5").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 150 is the full 300 width at 2:1, so the widthFactor of 0.5 left the spec limit as it
        // was.
        assertEquals(150, view.getMeasuredHeight());
    }
}
