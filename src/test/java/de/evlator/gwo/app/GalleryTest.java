package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.caltatec.gwo.R;
import de.evlator.graphics.EntryDrawable;
import de.evlator.gwo.model.GWOViewEnum;
import de.evlator.gwo.net.RequestHandler;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.util.FileCache;
import de.evlator.util.FileManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Image URLs on the test backend; photo paths such as "1/02.png" are relative to it.
     */
    static final String IMAGES = "http://localhost:18080/images/galleries/";

    private MainActivity main;
    private ViewPager pager;

    /** A gallery page links its photos: open gallery `id`, then the photo `image` of it. */
    private void openPhoto(String id, String image) throws Exception {
        TestBackend.start();
        main = StartTest.startMain();
        main.onShowGWOView(GWOViewEnum.tv);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) main.findViewById(R.id.webView);
        // The web view's client is called directly, as if the page's links had been followed. The
        // first link names the gallery, the second the photo to show.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "pit://media/fotos/details?id=" + id);
        client.shouldOverrideUrlLoading(web, "pit://showimage?image=" + IMAGES + image);
        // The pager exists only once the photo screen has been shown, so the test waits for it.
        TestBackend.waitFor(() -> main.findViewById(R.id.gallery_pager) != null);
        pager = (ViewPager) main.findViewById(R.id.gallery_pager);
    }

    private ScaleFitImageView shownImage() {
        return (ScaleFitImageView) pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.image);
    }

    /** Draws the drawable as the view would, until its pixels are loaded. */
    private static int drawnColor(Drawable drawable) throws Exception {
        // A new ARGB bitmap is fully transparent, so a centre pixel other than 0 shows that
        // something was drawn.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 64, 48);
        TestBackend.waitFor(() -> {
            // EntryDrawable draws nothing until its entry is LOADED, and may only queue the load.
            // Drawing again on each check waits for the pixels to arrive.
            drawable.draw(new Canvas(bitmap));
            return bitmap.getPixel(32, 24) != 0;
        });
        // Only the centre pixel (32, 24) of the 64x48 bitmap is checked.
        return bitmap.getPixel(32, 24);
    }

    @Test
    public void openedPhotoPagesThroughItsGalleryFromTheCache() throws Exception {
        openPhoto("1", "1/02.png");
        // Gallery 1 has three photos. 02.png is the second, so the pager opens at index 1.
        TestBackend.waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals(1, pager.getCurrentItem());
        TestBackend.waitFor(() -> shownImage().getDrawable() != null);
        // The cached file mirrors the URL path below the cache root.
        assertTrue(new File(FileManager.getInstance().getRoot(), "images/galleries/1/02.png").isFile());
        Drawable drawable = shownImage().getDrawable();
        assertTrue(drawable instanceof EntryDrawable);
        // The opaque colour expected from the served 02.png.
        assertEquals(0xFF28A03C, drawnColor(drawable));

        View right = main.findViewById(R.id.gallery_arrow_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        // Going to the last of the three pages hides the right arrow and shows the left one.
        right.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gallery_arrow_left).getVisibility());
    }

    @Test
    public void anUnknownGalleryKeepsTheOpenedPhotoAlone() throws Exception {
        openPhoto("99", "1/02.png");
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown gallery gives the data error toast, and the pager keeps only the photo that
        // was opened.
        assertEquals(main.getString(R.string.textErrorProcessingData), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void aPhotoMissingOnTheServerIsReportedAndTheOthersShow() throws Exception {
        openPhoto("1", "1/missing.png");
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The missing photo is reported in a transmission error dialog.
        assertEquals(main.getString(R.string.textTransmissionErrorTitle), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        TestBackend.waitFor(() -> pager.getAdapter().getCount() == 3 && shownImage().getDrawable() != null);
        // The gallery's three photos still load. Since the opened photo is not among them, the
        // pager starts at the first one.
        assertEquals(0, pager.getCurrentItem());
        // The first photo's colour, which differs from the one of 02.png.
        assertEquals(0xFFC82828, drawnColor(shownImage().getDrawable()));
    }

    @Test
    public void aGalleryWithoutAnOpenedPhotoFailsWithoutCrashingAlsoWhenLeftBefore() throws Exception {
        TestBackend.start();
        main = StartTest.startMain();
        // Opening gallery 99 without a photo URL leaves a single page with the missing-photo text.
        main.onFotoClicked(null, "99");
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        pager = (ViewPager) main.findViewById(R.id.gallery_pager);
        assertEquals(1, pager.getAdapter().getCount());
        TextView noImage = (TextView) pager.getChildAt(0).findViewById(R.id.no_image);
        assertEquals(main.getString(R.string.textErrorMissingFotoUrl), noImage.getText().toString());

        // the failure reaches a gallery that the user has left already
        RequestHandler.RequestFotoGalleryListener gallery = (RequestHandler.RequestFotoGalleryListener) pager.getAdapter();
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.content_frame);
        main.getFragmentManager().popBackStackImmediate();
        // The test waits until the gallery fragment is detached, so the failure below reaches a
        // gallery that has been left.
        TestBackend.waitFor(() -> fragment.getActivity() == null);
        // The late failure does not crash and shows the unknown-error toast.
        gallery.onRequestFotoGalleryFailed(null);
        assertEquals(main.getString(R.string.textErrorUnknown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheStaysInsideItsRootAndLeavesWhatExistsAlone() throws Exception {
        main = StartTest.startMain();
        // A URL whose ".." segments lead out of the cache root gets no file.
        assertNull(FileCache.getFile(main, "http://localhost:18080/images/../../../escape.png"));

        File kept = new File(FileManager.getInstance().getRoot(), "kept.txt");
        assertTrue(FileManager.putContent(kept, "kept"));
        // mkdir fails where a file already has that name, and the file is left in place.
        assertFalse(FileManager.mkdir(new File(kept, "sub")));
        assertTrue(kept.isFile());
        // The same check for the io package's FileManager.
        assertFalse(de.evlator.io.FileManager.mkdir(new File(kept, "sub")));
        assertTrue(kept.isFile());

        // without a prepared root the cache gets a folder of its own, not the shared temp folder
        FileManager.destroy();
        try {
            File temp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
            // Canonical paths are compared, so that an alias of the temp folder still counts as
            // the temp folder.
            assertNotEquals(temp, FileManager.getInstance().getRoot().getCanonicalFile());
        } finally {
            // The instance is rebuilt from main even when the assertion fails, so later code finds
            // a prepared root.
            FileManager.destroy();
            FileManager.prepareInstance(main);
        }
    }
}
