/*
 * Extends PhotoView so a zoomable page image also shows its interactive areas and responds to taps
 * on them. onDraw maps each gallery, video, sound and link rectangle of the assigned Page through
 * the current image matrix, outlines it, and places an icon at its mapped top-left corner. The
 * same pass stores the scale factor and matrix that the touch listener later uses. constructTouch
 * installs a listener that treats a small down/up movement as a tap, maps it back into page
 * coordinates, and opens any link, video or gallery under it, otherwise calling performClick. The
 * context must be a ViewActivity, because drawing and anchor links cast it to reach button bitmaps
 * and page navigation.
 */
package com.maven.mavenflip.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.maven.mavenflip.GalleryActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.VideoActivity;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;

import uk.co.senab.photoview.PhotoView;

public class TouchImageViewCrisBanes extends PhotoView {

    /**
     * Page whose hotspots are drawn and hit-tested; while it is null, neither the overlay nor tap
     * dispatch runs.
     */
    Page page;
    /**
     * Image matrix captured on each overlay draw; the touch listener inverts it to map screen taps
     * back to drawable coordinates.
     */
    private Matrix matrix;
    /**
     * Ratio of the page's declared width to the drawable's intrinsic width, clamped to at least 1;
     * e.g. a page width of 2000 over a 1000-pixel drawable gives 2.
     */
    private float factor;
    private float saveScale = 1f;
    /**
     * Touch-down position, compared with the release position to decide whether the gesture was a
     * tap.
     */
    PointF start = new PointF();
    /**
     * Per-axis movement limit in pixels, exclusive: moving 2 px and 1 px counts as a tap, but 3 px
     * on either axis does not.
     */
    static final int CLICK = 3;
    /**
     * When false, onDraw draws only the image; tap handling does not check this flag.
     */
    private boolean layer = true;
    /**
     * Kept for resources, the files directory and the casts to ViewActivity.
     */
    private Context context;

    public TouchImageViewCrisBanes(Context context) {
        super(context);
        this.context = context;
    }

    public TouchImageViewCrisBanes(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TouchImageViewCrisBanes(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setPage(Page pg) {
        page = pg;
    }

    public Page getPage() {
        return page;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The overlay is drawn only after the image itself, so outlines and icons sit on top of
        // it.
        if (page != null && layer) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            RectF rect = new RectF();
            // Without a drawable the factor falls back to 1, so hotspot coordinates are used
            // unscaled.
            if (getDrawable() != null)
                factor = (float) page.getWidth() / getDrawable().getIntrinsicWidth();
            else factor = 1f;

            // A drawable wider than the page would give a factor below 1; forcing it to 1 means
            // coordinates are never divided by less than one.
            if (factor < 1.0) {
                Log.d("ERRO", "factor = 0");
                factor = 1;
            }

            saveScale = getScale();
            // getImageMatrix reflects PhotoView's current zoom and pan, so the overlay follows the
            // image as it moves.
            matrix = getImageMatrix();
            int sizeIcon;
            for (Gallery g : page.getGalleries()) {
                paint.setColor(context.getResources().getColor(R.color.base_color));
                // The hotspot's top-left corner is divided by the exact factor into drawable
                // space, then mapped to the screen; e.g. x 400 with factor 2 becomes 200 before
                // mapping.
                float[] pts = {g.getX() / factor, g.getY() / factor};
                matrix.mapPoints(pts);
                // The outline uses the factor rounded to an int, so with a factor of 1.5 the
                // rectangle scales by 2 while the icon point above uses 1.5.
                matrix.mapRect(rect, g.getRectF(Math.round(factor), 0));
                canvas.drawRect(rect, paint);
                // The icon is a 50-pixel square, shrunk to the mapped rectangle's height when that
                // is smaller; e.g. a 30-pixel-tall hotspot gets a 30-pixel icon.
                sizeIcon = 50;
                if (rect.height() < 50) {
                    sizeIcon = (int) rect.height();
                }
                RectF rectv = new RectF((int) pts[0], (int) pts[1], (int) pts[0] + sizeIcon, (int) pts[1] + sizeIcon);
                // Galleries without a custom icon get the activity's btGaleria bitmap; otherwise
                // the icon is decoded from files/<cd>/<ed>/icong/<dbId>, and nothing is drawn if
                // that file cannot be decoded.
                if (g.getIcon().isEmpty()) {
                    canvas.drawBitmap(((ViewActivity) context).btGaleria, null, rectv, new Paint());
                } else {
                    // The custom icon is decoded from disk on every draw, not cached.
                    Bitmap icon = BitmapFactory.decodeFile(context.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/" + "icong/" + g.getDbId());
                    if (icon != null)
                        canvas.drawBitmap(icon, null, rectv, new Paint());
                }
            }
            // Videos follow the same placement, with custom icons under iconv and btPlay as the
            // default.
            for (Video v : page.getVideos()) {
                paint.setColor(context.getResources().getColor(R.color.base_color));
                float[] pts = {v.getX() / factor, v.getY() / factor};
                matrix.mapPoints(pts);
                matrix.mapRect(rect, v.getRectF(Math.round(factor), 0));
                canvas.drawRect(rect, paint);
                sizeIcon = 50;
                if (rect.height() < 50) {
                    sizeIcon = (int) rect.height();
                }
                RectF rectv = new RectF((int) pts[0], (int) pts[1], (int) pts[0] + sizeIcon, (int) pts[1] + sizeIcon);
                if (!v.getIcon().isEmpty()) {
                    Bitmap icon = BitmapFactory.decodeFile(context.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/" + "iconv/" + v.getDbId());
                    if (icon != null)
                        canvas.drawBitmap(icon, null, rectv, new Paint());
                } else {
                    canvas.drawBitmap(((ViewActivity) context).btPlay, null, rectv, new Paint());
                }
            }
            // Sounds follow the same placement, with custom icons under icons and btAudio as the
            // default.
            for (Sound s : page.getSounds()) {
                paint.setColor(context.getResources().getColor(R.color.base_color));
                float[] pts = {s.getX() / factor, s.getY() / factor};
                matrix.mapPoints(pts);
                matrix.mapRect(rect, s.getRectF(Math.round(factor), 0));
                canvas.drawRect(rect, paint);
                sizeIcon = 50;
                if (rect.height() < 50) {
                    sizeIcon = (int) rect.height();
                }
                RectF recta = new RectF((int) pts[0], (int) pts[1], (int) pts[0] + sizeIcon, (int) pts[1] + sizeIcon);
                if (!s.getIcon().isEmpty()) {
                    Bitmap icon = BitmapFactory.decodeFile(context.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/" + "icons/" + s.getDbId());
                    if (icon != null)
                        canvas.drawBitmap(icon, null, recta, new Paint());
                } else {
                    canvas.drawBitmap(((ViewActivity) context).btAudio, null, recta, new Paint());
                }
            }
            // Links follow the same placement, with custom icons under iconl.
            for (Link l : page.getLinks()) {
                paint.setColor(context.getResources().getColor(R.color.base_color));
                float[] pts = {l.getX() / factor, l.getY() / factor};
                matrix.mapPoints(pts);
                matrix.mapRect(rect, l.getRectF(Math.round(factor), 0));
                canvas.drawRect(rect, paint);
                sizeIcon = 50;
                if (rect.height() < 50) {
                    sizeIcon = (int) rect.height();
                }
                RectF rectl = new RectF((int) pts[0], (int) pts[1], (int) pts[0] + sizeIcon, (int) pts[1] + sizeIcon);
                if (!l.getIcon().isEmpty()) {
                    Bitmap icon = BitmapFactory.decodeFile(context.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/" + "iconl/" + l.getDbId());
                    if (icon != null)
                        canvas.drawBitmap(icon, null, rectl, new Paint());
                } else {
                    // Links without a custom icon whose type is "V" get btVejaMais; other links
                    // get btLink unless the iconLink string resource equals "false" in any case,
                    // in which case they get no icon.
                    if (l.getType() != null && l.getType().equals("V")) {
                        canvas.drawBitmap(((ViewActivity) context).btVejaMais, null, rectl, new Paint());
                    } else {
                        if (!getResources().getString(R.string.iconLink).equalsIgnoreCase("false"))
                            canvas.drawBitmap(((ViewActivity) context).btLink, null, rectl, new Paint());
                    }
                }
            }
        }
    }

    /**
     * Must be called for taps to reach the hotspots; it makes the view clickable and sets this
     * view's touch listener.
     */
    public void constructTouch() {
        super.setClickable(true);
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                PointF curr = new PointF(event.getX(), event.getY());
                int xDiff, yDiff;
                boolean clickLinks = false;

                // Only down and up are handled; every other action returns false, leaving the
                // event unconsumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on down is what keeps the following events of the gesture
                        // coming to this listener.
                        start.set(curr);
                        return true;

                    case MotionEvent.ACTION_UP:
                        xDiff = (int) Math.abs(curr.x - start.x);
                        yDiff = (int) Math.abs(curr.y - start.y);
                        if (xDiff < CLICK && yDiff < CLICK) {
                            Matrix inverse = new Matrix();
                            // The inverse matrix turns the tap into drawable coordinates, the same
                            // space as getRectF with the rounded factor.
                            matrix.invert(inverse);
                            float[] pts = {event.getX(), event.getY()};
                            inverse.mapPoints(pts);

                            //Check Clicks on Images over Page.
                            if (page != null && page.getLinks() != null) {

                                for (Link l : page.getLinks()) {
                                    if (l.getRectF(Math.round(factor), 0).contains((int) pts[0], (int) pts[1])) {

                                        // An href starting with "anch" is an in-document anchor;
                                        // the rest is parsed as a page number, so "anch12" calls
                                        // gotoPage(12).
                                        if (l.getHref().substring(0, 4).equals("anch")) {
                                            ((ViewActivity) context).gotoPage(Integer.valueOf(l.getHref().substring(4, l.getHref().length())));
                                        } else {
                                            // Links with no type, or type "V", load the href into
                                            // a WebView shown inside an alert with a close button.
                                            // Other types hand the URI to an ACTION_VIEW intent.
                                            if (l.getType() == null || l.getType().equals("V")) {
                                                WebView wv = new WebView(context);
                                                wv.loadUrl(l.getHref());
                                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                                alert.setView(wv);
                                                // Título do Alert
                                                alert.setTitle(R.string.readMore);
                                                // Botão Positivo do Alert
                                                alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                alert.show();

                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(l.getHref()));
                                                context.startActivity(intent);
                                            }
                                        }
                                        clickLinks = true;
                                    }
                                }

                                for (Video video : page.getVideos()) {
                                    if (video.getRectF(Math.round(factor), 0).contains((int) pts[0], (int) pts[1])) {
                                        // Opens VideoActivity with the video id and the page's cd
                                        // and ed values as extras.
                                        Intent intent = new Intent(getContext(), VideoActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("id_video", video.getDbId());
                                        bundle.putString("cd", page.getCd());
                                        bundle.putString("ed", page.getEd());
                                        intent.putExtras(bundle);
                                        getContext().startActivity(intent);
                                        clickLinks = true;
                                    }
                                }
                                for (Gallery g : page.getGalleries()) {
                                    if (g.getRectF(Math.round(factor), 0).contains((int) pts[0], (int) pts[1])) {
                                        // Opens GalleryActivity with the gallery id and the page's
                                        // cd and ed values as extras.
                                        Intent intent = new Intent(getContext(), GalleryActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("id_gallery", g.getDbId());
                                        bundle.putString("cd", page.getCd());
                                        bundle.putString("ed", page.getEd());
                                        intent.putExtras(bundle);
                                        getContext().startActivity(intent);
                                        clickLinks = true;
                                    }
                                }
                            }

                            // performClick runs only when no hotspot matched, so ordinary click
                            // listeners see taps on empty areas only.
                            if (!clickLinks)
                                performClick();
                        }
                        // Up is consumed even when the movement was too large to count as a tap.
                        return true;
                }
                return false;
            }
        });
    }

    public boolean isLayer() {
        return layer;
    }

    /**
     * invalidate makes the overlay appear or disappear immediately, not on the next unrelated
     * redraw.
     */
    public void setLayer(boolean layer) {
        this.layer = layer;
        invalidate();
    }
}
