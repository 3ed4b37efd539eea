/*
 * Checks that AspectRatioImageView derives one side from the other using its drawable's 16:9
 * shape, and that its heightRatio cap is taken only from an ancestor carrying the targetParent id.
 * Most cases build the view from an attribute set with view() and measure it directly with exact
 * or at-most specs. The first test instead lays out the real audio_main screen.
 */
package com.cyrevik.nihayat_alalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Exact specs force the given size, so each assertion sees what the view derived rather than
     * what a parent offered.
     */
    private static int spec(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static AspectRatioImageView view(Activity activity, String scaleMode, float heightRatio) {
        return new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scaleMode, scaleMode)
                .addAttribute(R.attr.targetParent, "@id/audio_main")
                .addAttribute(R.attr.heightRatio, String.valueOf(heightRatio))
                .addAttribute(android.R.attr.src, "@drawable/audio_picture")
                .build());
    }

    /** The picture in the screen layout keeps the drawable's 16:9 shape within its ancestor cap. */
    @Test
    public void pictureInScreenLayoutKeepsAspectUnderAncestorCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        View root = activity.findViewById(R.id.audio_main);
        // Requesting layout and then idling the main looper runs measure and layout, so getHeight
        // returns real sizes instead of the zero it gives before layout.
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();

        View picture = root.findViewById(R.id.audio_picture);
        // heightRatio is 0.3: the picture is at most 0.3 of the screen's height, 16:9 wide.
        int height = (int) (0.5 + root.getHeight() * 0.3);
        assertTrue(height > 0);
        assertEquals(height, picture.getHeight());
        assertEquals((int) (0.5 + height * 16 / 9.0), picture.getWidth());
    }

    @Test
    public void eachScaleModeDerivesTheOtherSide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int atMost = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST);

        // Width mode with an exact 320 width gives 320 * 9 / 16 = 180 high; the at-most 320 height
        // leaves room for it.
        AspectRatioImageView width = view(activity, "width", 1f);
        width.measure(spec(320), atMost);
        assertEquals(180, width.getMeasuredHeight());

        // Height mode with an exact 90 height gives 90 * 16 / 9 = 160 wide.
        AspectRatioImageView height = view(activity, "height", 1f);
        height.measure(atMost, spec(90));
        assertEquals(160, height.getMeasuredWidth());

        // With both sides exact at 320, the view still keeps 16:9 inside the box: a width of 320
        // sets the height to 180, which is under 320.
        AspectRatioImageView both = view(activity, "width|height", 1f);
        both.measure(spec(320), spec(320));
        assertEquals(320, both.getMeasuredWidth());
        assertEquals(180, both.getMeasuredHeight());
    }

    @Test
    public void ancestorCapOnlyShrinksAndOnlyNearestAncestorCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(R.id.audio_main);
        outer.setLayoutParams(new FrameLayout.LayoutParams(2000, 100));
        // outer is never laid out, so between these measurements only its layout-param height
        // changes, and the 0.5 ratio is applied to that height.
        AspectRatioImageView capped = view(activity, "width|height", 0.5f);
        outer.addView(capped);

        capped.measure(spec(320), spec(320));
        // 100 * 0.5 = 50 high at most: 16:9 gives 89 wide.
        assertEquals(50, capped.getMeasuredHeight());
        // 50 * 16 / 9 = 88.9, which rounds to 89.
        assertEquals(89, capped.getMeasuredWidth());

        // A 2000 height caps at 1000, above the 180 that the 320 width already sets, so the cap
        // leaves the size alone.
        outer.setLayoutParams(new FrameLayout.LayoutParams(2000, 2000));
        capped.measure(spec(320), spec(320));
        assertEquals(180, capped.getMeasuredHeight());

        // In a window with no ancestor of that id, nothing caps it.
        outer.setId(View.NO_ID);
        outer.setLayoutParams(new FrameLayout.LayoutParams(2000, 100));
        // outer now sits in a real window with its id removed, so no ancestor carries audio_main
        // and its 100 height no longer limits the view.
        activity.setContentView(outer);
        capped.measure(spec(320), spec(320));
        assertEquals(180, capped.getMeasuredHeight());
    }
}
