/*
 * Robolectric tests that lay out the app's custom views at chosen sizes and check what comes out:
 * the main activity's left bar and dashboard grid with little room, an auto-fitting grid at narrow
 * widths, dp padding on a fixed grid, and the coloured corner, border and scale-fit image views.
 * Each check sizes a view with exact specs through layOut, then reads child sizes, positions or
 * drawn pixels. Views that need no activity are built on the application context.
 */
package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.caltatec.gwo.R;
import de.evlator.ui.AutoFitGridLayout;
import de.evlator.ui.ColoredBorderView;
import de.evlator.ui.ColoredCornerView;
import de.evlator.ui.FixedGridView;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Application context from the Robolectric sandbox, enough for views built without an
     * activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static void layOut(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the children ask for. Measuring must come
        // first, because layout places children from their measured sizes.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Placing the view at the origin makes getWidth and getHeight equal the requested width
        // and height.
        view.layout(0, 0, width, height);
    }

    @Test
    public void menusAndGridsCopeWithLittleRoom() {
        MainActivity main = StartTest.startMain();
        // the left bar with room for one entry a page pages through its entries
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.navigationbar_left);
        // Height of one entry as measured in the activity's own layout pass.
        int entry = bar.getChildAt(0).getMeasuredHeight();
        // Two entries plus one pixel leaves no room for a third, and after this layout the bar
        // must hold exactly two children.
        layOut(bar, bar.getWidth(), 2 * entry + 1);
        assertEquals(2, bar.getChildCount());

        // the dashboard's cells shrink for a small screen and grow back for a larger one
        FixedGridView dashboard = ViewUtil.findViewByClass(main.findViewById(R.id.content_frame), FixedGridView.class);
        // Sizes from the activity's layout pass, kept as the baseline for the shrink and restore
        // checks.
        int width = dashboard.getWidth(), height = dashboard.getHeight(), cell = dashboard.getChildAt(0).getWidth();
        layOut(dashboard, width / 4, height / 4);
        assertTrue(dashboard.getChildAt(0).getWidth() < cell);
        layOut(dashboard, width, height);
        // Restoring the original size must give back the exact original cell width, so the cell
        // size depends only on the current size and not on the earlier quarter-size layout.
        assertEquals(cell, dashboard.getChildAt(0).getWidth());

        // a grid as narrow as one child, or narrower, puts one child in a row
        AutoFitGridLayout letters = new AutoFitGridLayout(main);
        for (int i = 0; i < 3; i++) {
            letters.addView(new View(main), new ViewGroup.LayoutParams(40, 30));
        }
        // Both widths, 80 and then 20, are measured with unbounded height, so the grid reports as
        // tall as its rows need.
        for (int narrow : new int[] {80, 20}) {
            letters.measure(MeasureSpec.makeMeasureSpec(narrow, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Three children 30 high need at least 90 pixels only when each sits in a row of its
            // own.
            assertTrue(letters.getMeasuredHeight() >= 3 * 30);
        }

        // padding given in dp counts in pixels
        FixedGridView padded = new FixedGridView(main, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.columnCount, "1").addAttribute(android.R.attr.rowCount, "1")
                .addAttribute(android.R.attr.paddingLeft, "30dp").build());
        padded.addView(new View(main));
        layOut(padded, 1000, 1000);
        // MetricUtil.dpToPx turns 30dp into pixels for the sandbox's density, and ">=" also allows
        // any offset beyond the padding.
        assertTrue(padded.getChildAt(0).getLeft() >= MetricUtil.dpToPx(30, main));
    }

    @Test
    public void framesAndImagesDrawWithinTheirSize() {
        // the corner's gradient runs from red to blue along its bars
        ColoredCornerView corner = new ColoredCornerView(app);
        View inner = new View(app);
        corner.addView(inner);
        layOut(corner, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Draws into an ARGB_8888 bitmap the size of the view, so each pixel can be read back.
        corner.draw(new Canvas(bitmap));
        // Two pixels in column 1, one near the bottom and one near the top, must differ, so the
        // colour changes along that bar.
        assertNotEquals(bitmap.getPixel(1, 95), bitmap.getPixel(1, 5));
        // The child still gets the full 100 pixel width.
        assertEquals(100, inner.getWidth());

        ColoredBorderView border = new ColoredBorderView(app);
        View content = new View(app);
        border.addView(content);
        layOut(border, 80, 60);
        // In an 80 by 60 border the content gets the full height of 60.
        assertEquals(60, content.getHeight());

        // an image from the layout redraws when it changes, and stays within its parent's limit
        ScaleFitImageView image = new ScaleFitImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/splash").build());
        // The drawable inflated from the src attribute must have the image view as its callback,
        // so its invalidations reach the view.
        assertSame(image, image.getDrawable().getCallback());
        image.setImageDrawable(null);
        image.setMaxWidth(500);
        // With no drawable, a max width of 500 must not push the measured width past the parent's
        // AT_MOST limit of 100.
        image.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertTrue(image.getMeasuredWidth() <= 100);
    }
}
