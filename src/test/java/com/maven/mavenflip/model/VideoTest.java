/*
 * Checks how video and link overlays turn their stored page box into scaled and page-relative
 * rectangles, and how a video takes its id from its address.
 */
package com.maven.mavenflip.model;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Test
    public void overlayGeometryAndVideoId() {
        Video video = new Video();
        video.setX(15);
        video.setY(7);
        video.setWidth(100);
        video.setHeight(40);
        assertEquals(new RectF(10, 3, 60, 23), video.getRectF(2, 5));
        // Page-relative box on a 100 by 80 page: 15/100 = 0.15 and 7/80 = 0.0875, then adding
        // 100/100 and 40/80 gives the right and bottom edges.
        assertEquals(new RectF(0.15f, 0.0875f, 1.15f, 0.5875f), video.getRectPer(100, 80));
        video.setHref("https://youtube.example/watch?v=abc&t=5");
        assertEquals("abc", video.getVideo_id());

        Link link = new Link();
        link.setX(15);
        link.setY(7);
        link.setWidth(100);
        link.setHeight(40);
        // Same box and scale as the video but a second argument of 0: only the horizontal edges
        // move, left 7 instead of 10.
        assertEquals(new RectF(7, 3, 57, 23), link.getRectF(2, 0));
    }
}
