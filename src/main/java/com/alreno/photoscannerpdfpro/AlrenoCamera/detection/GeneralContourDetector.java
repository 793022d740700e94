/*
 * Finds a document quadrilateral from edge segments rather than from whole shapes. Each long
 * enough traced contour is approximated by a polyline, segments above a length threshold become
 * Edge objects, QuadContourFinder assembles four-edge candidates, and the one with the highest
 * canny density is refined against the gradient image, then checked and passed through the
 * ContourTracker. Four seek bars change the polyline parameters and length threshold live; the
 * listener classes write them under lock, and collectEdges reads them under the same lock.
 * detectAsync moves a run onto the AsyncTask pool and drops calls made while one is in progress.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import boofcv.alg.filter.binary.BinaryImageOps;
import boofcv.alg.filter.binary.Contour;
import boofcv.alg.shapes.ShapeFittingOps;
import boofcv.factory.shape.ConfigPolygonDetector;
import boofcv.struct.ConnectRule;
import boofcv.struct.PointIndex_I32;
import boofcv.struct.image.GrayU8;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.ContourTracker;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour_from_4_edges;
import com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Edge;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.QuadContourFinder;
import com.alreno.photoscannerpdfpro.Utils.Stopwatch;
import com.alreno.photoscannerpdfpro.Utils.StringUtils;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnContourListener;

import georegression.struct.point.Point2D_I32;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeneralContourDetector {

    public Stopwatch timer = new Stopwatch(AppData.testTimeTag + " BoofCV SD", 15);

    private TextView splitFractionView;
    private TextView sidesFractionView;
    private TextView iterationsView;
    private TextView lengthCoeffView;

    /**
     * Lives across frames; every contour that passes checkContour goes through processContour
     * before being returned.
     */
    private ContourTracker tracker = new ContourTracker();

    Paint paint = new Paint();

    List<Contour> contours;

    /**
     * Compared against squared segment lengths, so no square root is needed. Static, so a change
     * from LengthSeekListener affects every instance.
     */
    static float minEdgeLengthSq;

    int width, height;
    GrayU8 grayBuffer;
    GrayU8 edgeBuffer;
    public volatile boolean detecting;
    private PolygonDetector<GrayU8> polygonDetector;

    RectF bounds = new RectF();

    public long lastFrameTime;
    private long startTime;

    /**
     * Guards the fitting parameters and minEdgeLengthSq: the seek listeners write them on the UI
     * thread while collectEdges reads them on a pool thread.
     */
    Object lock = new Object();

    /**
     * The first three are passed to ShapeFittingOps.fitPolygon in collectEdges; lengthCoeff
     * divides the shorter image side to give the minimum edge length.
     */
    float splitFraction = 0.015f;
    float sidesFraction = 0.009f;
    int iterations = 15;
    float lengthCoeff = 6f;

    public GeneralContourDetector(int imageWidth, int imageHeight) {
        width = imageWidth;
        height = imageHeight;
        // Integer division before squaring, e.g. 640x480 gives 480/6 = 80 and a threshold of 6400;
        // the 6 matches the default lengthCoeff.
        minEdgeLengthSq = (float) Math.pow(Math.min(width, height) / 6, 2);

        grayBuffer = new GrayU8(width, height);
        edgeBuffer = new GrayU8(width, height);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xFFFF0000);

        ConfigPolygonDetector confDetector = new ConfigPolygonDetector(4, 4);
        confDetector.convex = true;
        detecting = false;
        polygonDetector = PolygonDetector.polygon(confDetector, GrayU8.class);
        detecting = false;

    }

    /**
     * Cycles six colours so neighbouring drawn segments can be told apart; i = 5, 11, 17 and so on
     * give white.
     */
    private static int colorForIndex(int i) {
        switch (i % 6) {
            case 0: return 0xFFFF00FF;
            case 1: return 0xFF00FF00;
            case 2: return 0xFF0000FF;
            case 3: return 0xFF00FFFF;
            case 4: return 0xFFFFFF00;
            default: return 0xFFFFFFFF;
        }
    }

    /**
     * bindSeekBars must have run first, because the four TextViews are only assigned there; values
     * are cut to a fixed width to keep labels short.
     */
    final void updateLabels() {
        iterationsView.setText("iterations: " + StringUtils.truncate(String.valueOf(iterations), 4));
        sidesFractionView.setText("sides frac: " + StringUtils.truncate(String.valueOf(sidesFraction), 6));
        splitFractionView.setText("split frac: " + StringUtils.truncate(String.valueOf(splitFraction), 5));
        lengthCoeffView.setText("length coeff: " + StringUtils.truncate(String.valueOf(lengthCoeff), 3));
    }

    /**
     * Synchronous; returns null when no quadrilateral is found or the best one fails checkContour.
     * canny_image is traced and also scores the candidates, while sobel_image only feeds
     * refinement. The early return skips timer.finishRun and leaves lastFrameTime unchanged.
     */
    public com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour detectContour(GrayU8 gray_image, GrayU8 canny_image, GrayU8 sobel_image, Canvas canvas) {
        startTime = System.currentTimeMillis();
        timer.start();

        long startContours = System.currentTimeMillis();
        contours = BinaryImageOps.contour(canny_image, ConnectRule.EIGHT, null);
        AppData.logError(AppData.testTimeTag, "contours from canny = " + (System.currentTimeMillis() - startContours));
        long startEdges = System.currentTimeMillis();
        ArrayList<Edge> edges = new ArrayList<>();
        // Segments are drawn in image coordinates, so the canvas is scaled to map the image size
        // onto its own size; the restore sits after the catch, so it runs even when fitting
        // throws.
        if(canvas != null) {
            canvas.save();
            canvas.scale((float)canvas.getWidth() / width, (float)canvas.getHeight() / height);
        }
        // An exception stops the loop, but edges collected before it are still searched for
        // quadrilaterals.
        try {
            for (Contour c : contours) {
                List<Point2D_I32> s = c.external;
                // Skip contours too short to give useful edges
                if(s.size() < 20) continue;
                // Fit a polygon to the found contour
                collectEdges(s, edges, canvas);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        if(canvas != null) canvas.restore();

        AppData.logError(AppData.testTimeTag, "edges from contours = " + (System.currentTimeMillis() - startEdges));
        long startQuads = System.currentTimeMillis();
        List<Contour_from_4_edges> quadrilaterals = new ArrayList<>();
        // Fills quadrilaterals in place; an empty result ends the frame with null on the next
        // line.
        QuadContourFinder.findQuads(edges, quadrilaterals, width, height);
        AppData.logError(AppData.testTimeTag, "quadrangles from edges = " + (System.currentTimeMillis() - startQuads));
        long startDensities = System.currentTimeMillis();
        if(quadrilaterals.size() < 1) return null;
        for (Contour_from_4_edges q : quadrilaterals) {
            // This density is the only score used in the ranking below.
            q.calculate_canny_density(canny_image);
        }
        AppData.logError(AppData.testTimeTag, "sobel and canny densities time = " + (System.currentTimeMillis() - startDensities));
        long finished = System.currentTimeMillis();
        Collections.sort(quadrilaterals, new Comparator() {
            // Descending order: a smaller density for ca returns 1 and places it after cb, so
            // index 0 holds the densest candidate.
            public int compareDensity(Contour_from_4_edges ca, Contour_from_4_edges cb) {
                if (ca.canny_density - cb.canny_density < 0f)
                    return 1;
                if (ca.canny_density == cb.canny_density)
                    return 0;
                return -1;
            }
            @Override public int compare(Object a, Object b) {
                return compareDensity((Contour_from_4_edges) a, (Contour_from_4_edges) b);
            }
        });
        Contour_from_4_edges frame = quadrilaterals.get(0);
        com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour result =
                new com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour(frame.corners,width,height);

        long startRefinement = System.currentTimeMillis();
        // Corners are adjusted against the gradient image before validation.
        result.refinement(width, height, sobel_image);
        AppData.logError(AppData.testTimeTag, "refinement time = " + (System.currentTimeMillis() - startRefinement));
        long finishTime = System.currentTimeMillis();
        lastFrameTime = finishTime - startTime;
        AppData.logError(AppData.testTimeTag, "SD frame time = " + lastFrameTime);
        timer.finishRun();
        // The tracker's output, not result itself, is what gets returned.
        if (result.checkContour(width, height)) { return tracker.processContour(result); }
        return null;
    }

    /**
     * Each label is taken as child 0 of its bar's parent, so that parent must be a LinearLayout
     * whose first child is a TextView, or the casts throw.
     */
    public void bindSeekBars(SeekBar splitSeek, SeekBar sidesSeek, SeekBar iterationSeek, SeekBar lengthSeek) {
        splitSeek.setOnSeekBarChangeListener(splitListener);
        sidesSeek.setOnSeekBarChangeListener(sidesListener);
        iterationSeek.setOnSeekBarChangeListener(iterationsListener);
        lengthSeek.setOnSeekBarChangeListener(minLengthListener);
        splitFractionView = (TextView) ((LinearLayout) splitSeek.getParent()).getChildAt(0);
        sidesFractionView = (TextView) ((LinearLayout) sidesSeek.getParent()).getChildAt(0);
        iterationsView = (TextView) ((LinearLayout) iterationSeek.getParent()).getChildAt(0);
        lengthCoeffView = (TextView) ((LinearLayout) lengthSeek.getParent()).getChildAt(0);
        updateLabels();
    }

    /**
     * A call made while a run is in flight returns without doing anything. The flag is cleared
     * before the listener runs, so a listener that calls detectAsync again can start a new run.
     */
    public void detectAsync(final GrayU8 gray_image, final GrayU8 canny_image, final GrayU8 sobel_image, final Canvas canvas, final OnContourListener listener) {
        if(detecting) return;
        new AsyncTask<Void, Void, com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour>() {
            @Override
            protected com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour doInBackground(Void... strings) {
                return detectContour(gray_image, canny_image, sobel_image, canvas);
            }

            @Override
            protected void onPostExecute(com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour contour) {
                deliverContour(contour);
            }

            // Runs on the main thread; null results are dropped without a callback.
            private void deliverContour(com.alreno.photoscannerpdfpro.AlrenoCamera.Structures.Contour contour) {
                detecting = false;
                if (contour != null && listener!= null) {
                    listener.onContourChanged(contour, width, height);
                }
            }

            @Override
            protected void onPreExecute() {
                detecting = true;
            }

            @Override
            protected void onCancelled() {
                detecting = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Field initializers run before the constructor body, each listener bound to this detector;
     * the two typed as TrackingSeekListener expose the touching flag.
     */
    public TrackingSeekListener minLengthListener = new LengthSeekListener(this);
    public TrackingSeekListener splitListener = new SplitSeekListener(this);
    public SeekBar.OnSeekBarChangeListener sidesListener = new SidesSeekListener(this);
    public SeekBar.OnSeekBarChangeListener iterationsListener = new IterationsSeekListener(this);

    /**
     * touching is true only between the start and end of a user drag, so subclasses ignore
     * progress changes that happen outside a drag.
     */
    class TrackingSeekListener implements SeekBar.OnSeekBarChangeListener {
        public boolean touching = false;
        @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) { }
        @Override public void onStartTrackingTouch(SeekBar seekBar) { touching = true; }
        @Override public void onStopTrackingTouch(SeekBar seekBar) { touching = false; }
    }

    /**
     * loop=false fits an open polyline, so segments join consecutive vertices and no segment
     * closes last back to first. Holding lock keeps the parameters and threshold fixed for the
     * whole contour.
     */
    protected void collectEdges(List<Point2D_I32> s, List<Edge> edges, Canvas canvas) {
        synchronized (lock) {
            List<PointIndex_I32> polygon = ShapeFittingOps.fitPolygon(s, false, splitFraction, sidesFraction, iterations);
            for (int i = 1; i < polygon.size(); i++) {
                PointIndex_I32 a = polygon.get(i - 1);
                PointIndex_I32 b = polygon.get(i);
                // Squared distance against the squared threshold; with the default 6400 a segment
                // must be longer than 80 pixels to be kept.
                float dist = a.distance2(b);
                // Colour is set for every segment, but only kept segments are drawn.
                paint.setColor(colorForIndex(i));
                if (dist > minEdgeLengthSq) {
                    if(canvas != null) canvas.drawLine(a.x, a.y, b.x, b.y, paint);
                    edges.add(new Edge(a.x, a.y, b.x, b.y));
                }
            }
        }
    }
}
