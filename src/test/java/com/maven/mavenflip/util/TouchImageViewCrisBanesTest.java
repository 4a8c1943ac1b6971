/*
 * Drives the reader's zoomable page view after downloading the sample issue from its detail
 * screen. Taps are given in page coordinates and mapped through the view's image matrix. They must
 * follow a link to another page, open the video player and the picture gallery, and hit the boxes
 * as drawn when the page's recorded width differs from its image. A native graphics test checks
 * the overlay frame colour, its contrast with the page, and the overlay's own icon. A last test
 * checks that a reader already open reloads its pages when the download finishes.
 */
package com.maven.mavenflip.util;

import static com.maven.mavenflip.IssueDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.ViewPager;

import com.maven.mavenflip.GalleryActivity;
import com.maven.mavenflip.IssueDetailActivity;
import com.maven.mavenflip.IssueDetailActivityTest;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.VideoActivity;
import com.maven.mavenflip.ViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewCrisBanesTest {

    private static void tap(TouchImageViewCrisBanes view, float x, float y) {
        // Draws the view into a throwaway bitmap, then maps the page point through the image
        // matrix to view coordinates; a down and an up at the same instant and place make one tap.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float[] point = {x, y};
        view.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    /** The sample issue, downloaded from its detail's button, open in the reader. */
    private static ViewActivity downloadAndRead() throws Exception {
        MavenFlipApp app = IssueDetailActivityTest.load();
        int id = IssueDetailActivityTest.dbId(app, "101");
        // Opens the detail screen for the issue with code 101 and presses its button to start the
        // download.
        Robolectric.buildActivity(IssueDetailActivity.class, new Intent(app, IssueDetailActivity.class).putExtra("id_issue", id)).setup().get().bt.performClick();
        // Waits until the stored download status reads 30.
        waitFor(() -> app.getDatasourcereadonly().getIssue(id).getDownloadStatus() == 30);
        // Clears the app's held pages before the reader opens.
        app.pages = null;
        return Robolectric.buildActivity(ViewActivity.class, new Intent(app, ViewActivity.class).putExtra("id_issue", id)).setup().get();
    }

    @Test
    public void tapsOnTheOverlaysOfADownloadedPage() throws Exception {
        ViewActivity reader = downloadAndRead();
        ViewPager pager = reader.findViewById(R.id.pager);
        TouchImageViewCrisBanes page1 = (TouchImageViewCrisBanes) pager.getChildAt(0);
        tap(page1, 80, 50); // link "anch3"
        // The link on the first page jumps the pager to index 2.
        assertEquals(2, pager.getCurrentItem());

        tap(page1, 100, 170); // video
        Intent video = shadowOf(reader).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        android.view.ViewGroup content = player.findViewById(android.R.id.content);
        // The player's VideoView plays the clip under the issue's pages folder.
        assertTrue(shadowOf((android.widget.VideoView) content.getChildAt(0)).getVideoURIString().endsWith("/pages/pioneiro/20261214/clip.mp4"));

        tap(page1, 80, 300); // gallery
        Intent gallery = shadowOf(reader).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        GalleryActivity pictures = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        // The gallery holds two pictures.
        assertEquals(2, ((ViewPager) pictures.findViewById(android.R.id.list)).getAdapter().getCount());

        pager.setCurrentItem(0);
        page1.getPage().setWidth(Math.round(page1.getDrawable().getIntrinsicWidth() * 1.7f)); // boxes drawn at half size
        // With the recorded width changed, (12, 12) falls inside the link only at its drawn size,
        // so the jump shows the boxes follow the page's recorded width.
        tap(page1, 12, 12); // inside the link as drawn, outside it at full size
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesAndAnOverlaysOwnIconShowOnThePage() throws Exception {
        TouchImageViewCrisBanes page1 = (TouchImageViewCrisBanes) ((ViewPager) downloadAndRead().findViewById(R.id.pager)).getChildAt(0);
        Bitmap shot = Bitmap.createBitmap(page1.getWidth(), page1.getHeight(), Bitmap.Config.ARGB_8888);
        page1.draw(new Canvas(shot));
        // Three page points given as x, y pairs and mapped to view pixels in one call.
        float[] points = {140, 50, 20, 20, 200, 50}; // the link's right edge, its top left corner, the page
        page1.getImageMatrix().mapPoints(points);

        int frame = shot.getPixel((int) points[0], (int) points[1]);
        assertEquals(page1.getContext().getColor(R.color.base_color), frame);
        // The frame colour must reach a contrast ratio of at least 3 against the bare page.
        assertTrue(ColorUtils.calculateContrast(frame, shot.getPixel((int) points[4], (int) points[5])) >= 3);
        // Four pixels inside the link's top left corner, where its icon is drawn.
        assertEquals(0xFF2E7D32, shot.getPixel((int) points[2] + 4, (int) points[3] + 4)); // icon-link.png
    }

    @Test
    public void openReaderReloadsItsPagesWhenTheDownloadFinishes() throws Exception {
        MavenFlipApp app = IssueDetailActivityTest.load();
        int id = IssueDetailActivityTest.dbId(app, "101");
        Robolectric.buildActivity(IssueDetailActivity.class, new Intent(app, IssueDetailActivity.class).putExtra("id_issue", id)).setup().get().bt.performClick();
        waitFor(() -> app.getDatasourcereadonly().getIssue(id).getDownloadStatus() == 30);
        // The stored status is set back to 20, so the reader opens on an issue whose status is not
        // 30; finishing the download must then replace the app's pages and every child of the
        // pager.
        app.getDatasourcereadonly().getWritableDatabase().execSQL("UPDATE issue SET download_status = 20 WHERE id = ?", new Object[]{id});
        app.pages = null;

        ViewActivity reader = Robolectric.buildActivity(ViewActivity.class,
                new Intent(app, ViewActivity.class).putExtra("id_issue", id)).setup().get();
        ViewPager pager = reader.findViewById(R.id.pager);
        View shown = pager.getChildAt(0);
        Object pages = app.pages;
        // Calls finishDownload directly, then idles the main looper so the work it posts runs
        // before the checks.
        app.getDownloaderController().finishDownload(app.getDatasourcereadonly().getIssue(id));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(pages, app.pages);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertNotSame(shown, pager.getChildAt(i));
        }
    }
}
