/*
 * Holds a four-corner outline whose corners p1, p2, p3 and p4 run in order around it, with
 * geometry, validation and refinement methods over it. Area, side lengths, corner angles, centroid
 * and the centroid's squared distance to the screen centre are cached in fields. Those cached
 * values change only when calculateArea, calculateLengthsAndAngles or
 * calculateDistanceToCenterOfScreen run, so they must be re-run after corners move. isGoodContour
 * and checkContour reject outlines that leave the frame, mix turning directions, have short sides
 * or have extreme corner angles. The refinement methods re-detect each side near the current
 * outline, fit a line to it and move the corners to where neighbouring lines intersect.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.Structures;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import boofcv.struct.image.GrayU8;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.contours.BoolArrayUtils;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.LineFitter;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.LineIntersector;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.PointClassifier;
import com.alreno.photoscannerpdfpro.Utils.ArrayStats;
import com.alreno.photoscannerpdfpro.Utils.CornerSorter;

import georegression.struct.line.LineParametric2D_F32;
import georegression.struct.point.Point2D_F32;

import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;

public class Contour{

    /**
     * angle_tolerance_very_small is the lowest corner angle allowed and the largest per-corner
     * difference isVerySimilar accepts. angle_tolerance_for_contour is how far above a right angle
     * a corner may go.
     */
    private static final float angle_tolerance = (float)Math.toRadians(8),
            angle_tolerance_for_contour = (float)Math.toRadians(20),
            angle_tolerance_very_small = (float) Math.toRadians(20),
            ratio_tolerance = 0.05f*2.f;


    int numberOfEdgePoints = 10;

    /**
     * Corners in outline order, so each side joins two neighbours and p4 closes back to p1. Most
     * methods change them in place through setV.
     */
    public Vector2d p1,p2,p3,p4;

    /**
     * Side lengths set by calculateLengthsAndAngles: l1 is p1–p2, l2 is p2–p3, l3 is p3–p4 and l4
     * is p4–p1.
     */
    public float l1,l2,l3,l4;

    /**
     * Indexes into an edge list: idLine is side p1–p2, idPerp2 is side p2–p3, idParall is side
     * p3–p4 and idPerp1 is side p1–p4. The refinement that takes a list and
     * calculateOfEdgesQuality both rely on this mapping.
     */
    public int idLine, idPerp1, idParall, idPerp2;

    /**
     * When true, the contour is rejected by isGoodContour and isSimilar, and
     * calculateLengthsAndAngles does nothing.
     */
    public boolean isNotGood;

    /**
     * Sum produced by either calculateOfEdgesQuality overload. It is not normalised, so longer
     * outlines give larger values.
     */
    public double quality;
    /**
     * Threshold that isBadEdgeQuality compares each of the four edge_N_Quality fields against.
     */
    public float minQuality=0.5f;

    /**
     * Interior corner angles in radians, from 0 to PI. alpha1 is at p2, alpha2 at p3, alpha3 at p4
     * and alpha4 at p1.
     */
    float alpha1, alpha2, alpha3, alpha4;

    public float edge_1_Quality, edge_2_Quality, edge_3_Quality, edge_4_Quality;

    /**
     * Quadrilateral area in squared pixels, written by calculateArea and by checkContour.
     */
    public float area;

    public boolean containScreenLine;
    /**
     * Squared distance from _center to the screen centre. Being squared keeps comparisons valid
     * while avoiding a square root.
     */
    public float ro;
    public Vector2d _center;


    public int meanGray;



    /**
     * Builds a placeholder that holds only the four edge indexes. It has no corners and starts as
     * not good, so it stays rejected until something clears isNotGood and fills the corners.
     */
    public Contour(int idLine, int idPerp1, int idPerp2, int idParall) {
        this.idLine = idLine;
        this.idPerp1 = idPerp1;
        this.idPerp2 = idPerp2;
        this.idParall = idParall;
        this.isNotGood = true;
    }

    /**
     * Needs at least four corners in the list and copies the first four. Lengths and angles are
     * not computed here, so the alpha fields stay zero until calculateLengthsAndAngles runs.
     */
    public Contour(List<Point2D_F32> corners, int width, int height){
        p1 = new Vector2d(corners.get(0).x,corners.get(0).y);
        p2 = new Vector2d(corners.get(1).x,corners.get(1).y);
        p3 = new Vector2d(corners.get(2).x,corners.get(2).y);
        p4 = new Vector2d(corners.get(3).x,corners.get(3).y);
        calculateArea();
        calculateDistanceToCenterOfScreen(width,height);
        isNotGood = false;
        containScreenLine = false;
    }

    public Contour(Vector2d[] corners, int width, int height){
        // isNotGood must be cleared before calculateLengthsAndAngles runs, because that method
        // skips its work while the flag is set.
        isNotGood = false;
        containScreenLine = false;
        p1 = new Vector2d(corners[0]);
        p2 = new Vector2d(corners[1]);
        p3 = new Vector2d(corners[2]);
        p4 = new Vector2d(corners[3]);
        calculateArea();
        calculateDistanceToCenterOfScreen(width,height);
        calculateLengthsAndAngles();
    }

    /**
     * Gives the copy its own corner and centre objects. quality, edge qualities, meanGray and
     * minQuality are not copied. contour._center must be set, because a new Vector2d is built from
     * it.
     */
    public Contour(Contour contour){
        p1 = new Vector2d(contour.p1);
        p2 = new Vector2d(contour.p2);
        p3 = new Vector2d(contour.p3);
        p4 = new Vector2d(contour.p4);
        l1 = contour.l1;l2 = contour.l2;l3 = contour.l3;l4 = contour.l4;
        idLine = contour.idLine; idParall = contour.idParall; idPerp1 = contour.idPerp1; idPerp2 = contour.idPerp2;
        alpha1 = contour.alpha1; alpha2 = contour.alpha2; alpha3 = contour.alpha3; alpha4 = contour.alpha4;
        isNotGood = contour.isNotGood;
        containScreenLine = contour.containScreenLine;
        area = contour.area;
        ro = contour.ro;
        _center = new Vector2d(contour._center);
    }

    public Contour(){
    }



    public boolean centerIsNearlyToViewCenter(Contour c){
        // Both sides are squared distances, so the comparison matches comparing true distances.
        return ro<c.ro;
    }

    /**
     * Two tolerances must both hold. The areas may differ by at most 5% of this contour's area.
     * The centroids may be at most 6.5% of the shorter screen side apart, for example 1080x1920
     * gives 70.2 px. Both contours need _center set.
     */
    public boolean isSimilar(Contour c, int screenWidth, int screenHeight){
        if(c == null) return false;
        if(c.isNotGood) return false;
        if(Math.abs(area-c.area)>area*0.05f) return false;
        if(_center.distance(c._center)>Math.min(screenHeight,screenWidth)*0.065f) return false;
        return true;
    }

    /**
     * Returns new copies of the corners, so changing the array does not move this contour.
     */
    public Vector2d[] getPointers() {
        Vector2d[] res = {new Vector2d(p1),new Vector2d(p2),new Vector2d(p3),new Vector2d(p4)};
        return res;
    }




    /**
     * A corner fails if it is below 20 degrees or above 110 degrees (90 + 20). For example 95
     * degrees passes and 115 degrees fails. The check reads the cached alphas, so
     * calculateLengthsAndAngles must have run after the last corner change.
     */
    private boolean isExistSmallOrBigAngles(){
        if(Math.abs(alpha1)< angle_tolerance_very_small){
            return true;
        }
        if(Math.abs(alpha1)> Math.PI/2 + angle_tolerance_for_contour){
            return true;
        }
        if(Math.abs(alpha2)< angle_tolerance_very_small){
            return true;
        }
        if(Math.abs(alpha2)> Math.PI/2 + angle_tolerance_for_contour){
            return true;
        }
        if(Math.abs(alpha3)< angle_tolerance_very_small){
            return true;
        }
        if(Math.abs(alpha3)> Math.PI/2 + angle_tolerance_for_contour){
            return true;
        }
        if(Math.abs(alpha4)< angle_tolerance_very_small){
            return true;
        }
        if(Math.abs(alpha4)> Math.PI/2 + angle_tolerance_for_contour){
            return true;
        }
        return false;
    }

    public Vector2d[] to_Vector_array(){
        // Unlike getPointers, the array holds the live corner objects, so writes to them move this
        // contour.
        Vector2d[] res = new Vector2d[]{this.p1,this.p2,this.p3,this.p4};
        return res;
    }




    private boolean is_this_contour(int idl, int idpar,int idp1, int idp2){
        // Each of the four stored ids must equal idp1 or idp2, or equal idl when idl and idpar are
        // the same. So when idl differs from idpar, only idp1 and idp2 can match.
        if(((idLine == idl && idLine == idpar) || idLine == idp1|| idLine == idp2) && ((idParall == idl && idParall == idpar) ||  idParall == idp1||  idParall == idp2) &&
                ((idPerp1 == idl && idPerp1 == idpar) ||  idPerp1 == idp1||  idPerp1 == idp2) && ((idPerp2 == idl && idPerp2 == idpar) || idPerp2 == idp1|| idPerp2 == idp2))
            return true;
        else
            return false;
    }

    private float pow2(float a) {
        return a*a;
    }

    /**
     * Rebuilds each side from the edges named by the id fields. Each edge gets a sub-edge between
     * the current corners and is refitted. Where a refit returns null, that edge's existing _line
     * is used in its place.
     */
    public void refinement(List<Edge2D_in_src> lines, Mat img){
        AppData.logError(AppData.logTag, "start refinement");
        long t = System.currentTimeMillis();

        // get subedges preimage from lines contour
        Edge2D_in_src   line_1 = lines.get(idLine),
                        line_2 = lines.get(idPerp2),
                        line_3 = lines.get(idParall),
                        line_4 = lines.get(idPerp1);

        // lines fitted by subedges in screen coordinate after approximation
        line_1.create_sub_edge(p1,p2,img); // create sub edge with depend from contour points
        line_2.create_sub_edge(p2,p3,img); // create sub edge with depend from contour points
        line_3.create_sub_edge(p3,p4,img); // create sub edge with depend from contour points
        line_4.create_sub_edge(p1,p4,img); // create sub edge with depend from contour points

        long t55 = System.currentTimeMillis();

        AppData.logError(AppData.logTag, "crete subedges time = " + (t55 - t));

        // refine lines by the created sub edges
        LineParametric2D_F32 line_new_1 = line_1.refinement_using_subedge();    // get new line fit
        LineParametric2D_F32 line_new_2 = line_2.refinement_using_subedge();    // get new line fit
        LineParametric2D_F32 line_new_3 = line_3.refinement_using_subedge();    // get new line fit
        LineParametric2D_F32 line_new_4 = line_4.refinement_using_subedge();    // get new line fit

        long t57 = System.currentTimeMillis();

        AppData.logError(AppData.logTag, "refinement_using_subedge time = " + (t57 - t55));

        long t66 = System.currentTimeMillis();
        // find the intersections of new lines, falling back to the old lines
        Vector2d new_p1 = LineIntersector.intersect(line_new_1!=null?line_new_1:line_1._line,line_new_4!=null?line_new_4:line_4._line),
                new_p2 = LineIntersector.intersect(line_new_1!=null?line_new_1:line_1._line,line_new_2!=null?line_new_2:line_2._line),
                new_p3 = LineIntersector.intersect(line_new_2!=null?line_new_2:line_2._line,line_new_3!=null?line_new_3:line_3._line),
                new_p4 = LineIntersector.intersect(line_new_3!=null?line_new_3:line_3._line,line_new_4!=null?line_new_4:line_4._line);

        int width = img.cols(), height = img.rows();

        // A new corner is kept only if it lies inside the image, edges included. Otherwise the old
        // corner stays, so the result can mix refined and unrefined corners.
        boolean point_1_is_well = !farAnalyze(new_p1,width,height),
                point_2_is_well = !farAnalyze(new_p2,width,height),
                point_3_is_well = !farAnalyze(new_p3,width,height),
                point_4_is_well = !farAnalyze(new_p4,width,height);

        if(point_1_is_well)
            p1.setV(new_p1);
        if(point_2_is_well)
            p2.setV(new_p2);
        if(point_3_is_well)
            p3.setV(new_p3);
        if(point_4_is_well)
            p4.setV(new_p4);

        // Lengths, angles and area are refreshed for the moved corners, but _center and ro are
        // not. CornerSorter may reorder the corners after this.
        calculateLengthsAndAngles();
        calculateArea();
        CornerSorter.sortContourCorners(this, width,height);

        AppData.logError(AppData.logTag, "search intersections time = " + (System.currentTimeMillis() - t66));

        t = System.currentTimeMillis();
    }


    /**
     * Each check returns at the first failure. isVerySmall recomputes area as a side effect. The
     * angle check relies on alphas from the last calculateLengthsAndAngles.
     */
    public boolean isGoodContour(int screenWidth, int screenHeight) {
        if(isNotGood) return false;
        if(isExistFarPoint(screenWidth,screenHeight)) return false;
        if(isExistZachlesty()) return false;
        if(isVerySmall(screenWidth,screenHeight)) return false;
        if(isExistSmallOrBigAngles()) return false;
        return true;
    }


    /**
     * Returns true when the point lies outside the closed rectangle from 0 to screenWidth and 0 to
     * screenHeight. A point exactly on the border counts as inside.
     */
    private boolean farAnalyze(Vector2d point, int screenWidth, int screenHeight){
        if(point.x<0) return true;
        if(point.x>screenWidth) return true;
        if(point.y<0) return true;
        if(point.y>screenHeight) return true;
        return false;
    }
    public boolean isExistFarPoint(int screenWidth, int screenHeight){
        if(farAnalyze(p1,screenWidth,screenHeight)) return true;
        if(farAnalyze(p2,screenWidth,screenHeight)) return true;
        if(farAnalyze(p3,screenWidth,screenHeight)) return true;
        if(farAnalyze(p4,screenWidth,screenHeight)) return true;
        return false;
    }

    public boolean isExistZachlesty() {
        // Each z is the cross product of two consecutive side vectors, whose sign gives the
        // turning direction at one corner. A convex outline turns the same way at all four. The
        // method returns true when the signs disagree, as with a concave or self-crossing outline.
        // When z1 is zero the else branch applies, so the other three must not be positive.
        float z1 = p3.subtract(p2).cross(p2.subtract(p1));
        float z2 = p4.subtract(p3).cross(p3.subtract(p2));
        float z3 = p1.subtract(p4).cross(p4.subtract(p3));
        float z4 = p2.subtract(p1).cross(p1.subtract(p4));
        if(z1>0){
            return z2<0 || z3<0 || z4<0;
        }
        else {
            return z2>0 || z3>0 || z4>0;
        }
    }

    public boolean isVerySmall(int screenWidth, int screenHeight){
        float d1 = p1.sqrDistance(p2);
        float d2 = p2.sqrDistance(p3);
        float d3 = p3.sqrDistance(p4);
        float d4 = p4.sqrDistance(p1);
        // The threshold is the squared length of 20% of the shorter screen side. For 1080x1920
        // that is 216 px, so border is 46656. Any side shorter than 216 px counts as small.
        float border = (float)Math.pow(Math.min(screenWidth,screenHeight)*0.2, 2);
        if(d1<border) return true;
        if(d2<border) return true;
        if(d3<border) return true;
        if(d4<border) return true;
        calculateArea();
        // The area limit is 4 * border, the area of a square with sides of 40% of the shorter
        // screen side. For 1080 px that is 432², or 186624.
        if(area<border*4) return true;
        return false;
    }

    public void calculateArea(){
        // Splits the quadrilateral along the diagonal p2–p4 into triangles p1-p2-p4 and p3-p2-p4.
        // Each half is half the absolute cross product of two sides from its corner. For a 10 x 10
        // square, S1 = S2 = 100, so area = 100.
        Vector2d sv1 = p2.subtract(p1),
                 sv2 = p4.subtract(p1),
                 sv3 = p2.subtract(p3),
                 sv4 = p4.subtract(p3);

        float S1 = Math.abs(sv1.vectorMutliply(sv2)),
              S2 = Math.abs(sv3.vectorMutliply(sv4));

        area = 0.5f*(S1+S2);
    }

    
    public boolean isBadEdgeQuality() {
        if(edge_1_Quality<minQuality) return true;
        if(edge_2_Quality<minQuality) return true;
        if(edge_3_Quality<minQuality) return true;
        if(edge_4_Quality<minQuality) return true;
        return false;
    }

    public void calculateLengthsAndAngles(){
        if(!isNotGood) {
            // Each vector points from a corner back to the one before it. Its length is stored
            // before the dot products below are used as cosines, which holds only if the vectors
            // are unit length afterwards.
            Vector2d v1 = p1.subtract(p2), v2 = p2.subtract(p3), v3 = p3.subtract(p4), v4 = p4.subtract(p1);

            l1 = v1.normalizeAndRetLength();
            l2 = v2.normalizeAndRetLength();
            l3 = v3.normalizeAndRetLength();
            l4 = v4.normalizeAndRetLength();

            // The angle at p2 between p1 and p3 is acos(-(v1·v2)), which equals PI minus
            // acos(v1·v2). A right angle gives a dot product of 0 and an alpha of PI/2.
            alpha1 = (float) (Math.PI - Math.acos(v1.scalarMultiplie(v2)));
            alpha2 = (float) (Math.PI - Math.acos(v2.scalarMultiplie(v3)));
            alpha3 = (float) (Math.PI - Math.acos(v3.scalarMultiplie(v4)));
            alpha4 = (float) (Math.PI - Math.acos(v4.scalarMultiplie(v1)));
        }
    }

    public void calculateOfEdgesQuality(List<Edge2D_in_src> edges) {
        // Uses the same id-to-side mapping as the list-based refinement and adds the four per-side
        // scores.
        quality = edges.get(idLine).getEdgeQuality(p1,p2)+
                  edges.get(idPerp2).getEdgeQuality(p2,p3)+
                  edges.get(idParall).getEdgeQuality(p3,p4)+
                  edges.get(idPerp1).getEdgeQuality(p1,p4);
    }

    public void calculateOfEdgesQuality(Mat img) {
        // sampling step along the edges in pixels
        float step = (float) Math.min(img.rows(), img.cols()) / 50;
        quality = 0.0;
        for(int e=0;e<4;e++){
            Vector2d start = get(e);
            // Turns the spacing into a step along the side. A 288 px side gives int(288/14.4) =
            // 20, so alpha steps by 0.05 from 0 to about 1, about 21 samples. get(e+1) for e = 3
            // falls back to p1, which closes the outline.
            float alphaStep = 1.0f / (int) (start.distance(get(e+1)) / step);
            for(float alpha = 0.f; alpha <= 1.0f; alpha += alphaStep){
                Vector2d sample_point = get(e).ratioPoint(get(e+1), alpha);
                // Reads the first channel at row y and column x, so the corners must be in this
                // image's pixel coordinates. Both ends of each side are sampled, so each corner is
                // counted by two sides.
                quality += img.get((int) sample_point.y, (int) sample_point.x)[0];
            }
        }
    }

    public void calculateDistanceToCenterOfScreen(int screenWidth, int screenHeight){
        // The centroid is the plain average of the four corners, not the area centre.
        Vector2d cent = new Vector2d((p1.x+p2.x+p3.x+p4.x)/4, (p1.y+p2.y+p3.y+p4.y)/4);

        _center = new Vector2d(cent);

        // The screen centre uses integer halves. For 1080x1920 and a centroid at (540, 1000), ro =
        // 0² + 40² = 1600.
        ro = cent.subtract(screenWidth / 2, screenHeight / 2).NormSqr();
    }

    public boolean isVerySimilar(Contour contour){
        // The area difference is taken relative to the argument's area. For example 100 against
        // 104 gives |1 - 0.9615| = 0.038, which passes. Each corner angle must then differ by no
        // more than 20 degrees.
        if(Math.abs(1 - area / contour.area) > 0.05){
            return false;
        }
        if (Math.abs(alpha1 - contour.alpha1) > angle_tolerance_very_small)
            return false;
        if (Math.abs(alpha2 - contour.alpha2) > angle_tolerance_very_small)
            return false;
        if (Math.abs(alpha3 - contour.alpha3) > angle_tolerance_very_small)
            return false;
        if (Math.abs(alpha4 - contour.alpha4) > angle_tolerance_very_small)
            return false;
        return true;
    }

    public void rotateAndOffset(float angle, Vector2d offset){
        // Android's Matrix takes the angle in degrees. It rotates about the origin first and then
        // translates, and swapping those steps would rotate the offset too.
        Matrix matrix = new Matrix();
        matrix.setRotate(angle,0,0);
        matrix.postTranslate(offset.x, offset.y);

        float[] p = new float[]{p1.x,p1.y,p2.x,p2.y,p3.x,p3.y,p4.x,p4.y};
        // Moves all eight corner coordinates in one call and writes them back into the existing
        // corner objects. Area, angles and centre are not updated.
        matrix.mapPoints(p);

        p1.setV(p[0],p[1]);
        p2.setV(p[2],p[3]);
        p3.setV(p[4],p[5]);
        p4.setV(p[6],p[7]);
    }

    /**
     * Mirrors every y coordinate as y' = width - y. Applying it twice restores the corners.
     */
    public void inverse_vert_contour_angles(float width) {
        p1.setV(p1.x,width-p1.y);
        p2.setV(p2.x,width-p2.y);
        p3.setV(p3.x,width-p3.y);
        p4.setV(p4.x,width-p4.y);
    }


    public void translate_contour_angles(float x, float y) {
        p1.add(x,y);
        p2.add(x,y);
        p3.add(x,y);
        p4.add(x,y);
    }

    public void scale_contour_angles(float x, float y) {
        p1.multiplyScalar(x,y);
        p2.multiplyScalar(x,y);
        p3.multiplyScalar(x,y);
        p4.multiplyScalar(x,y);
    }

    /**
     * Maps 0 to 3 onto the corners. Any other index, such as 4, returns p1, which lets side loops
     * wrap from p4 back to p1.
     */
    private Vector2d get(int i){
        switch (i){
            case 0: return p1;
            case 1: return p2;
            case 2: return p3;
            case 3: return p4;
        }
        return p1;
    }


    /**
     * Averages corresponding corners, so both contours must list their corners in the same order.
     * Cached area, angles and centre keep their old values.
     */
    public void merge(Contour c){
        p1.setV((p1.x+c.p1.x)*0.5f, (p1.y+c.p1.y)*0.5f);
        p2.setV((p2.x+c.p2.x)*0.5f, (p2.y+c.p2.y)*0.5f);
        p3.setV((p3.x+c.p3.x)*0.5f, (p3.y+c.p3.y)*0.5f);
        p4.setV((p4.x+c.p4.x)*0.5f, (p4.y+c.p4.y)*0.5f);
    }


    /**
     * Does nothing if any argument is null. Otherwise it reuses the given path to draw a closed
     * outline through the corners in order.
     */
    public void draw(Canvas canvas, Path path, Paint paint) {
        if(path==null) {
            return;
        }
        if(canvas==null){
            return;
        }
        if(paint==null){
            return;
        }
        path.reset();
        path.moveTo(p1.x,p1.y);
        path.lineTo(p2.x,p2.y);
        path.lineTo(p3.x,p3.y);
        path.lineTo(p4.x,p4.y);
        path.close();
        canvas.drawPath(path,paint);
    }

    public void setContour(Contour c) {
        // If corners do not exist yet, copies are allocated. If they do, the existing objects are
        // overwritten so holders of those references see the new values.
        if(p1==null){

            p1 = new Vector2d(c.p1);
            p2 = new Vector2d(c.p2);
            p3 = new Vector2d(c.p3);
            p4 = new Vector2d(c.p4);

        }
        else{

            p1.setV(c.p1);
            p2.setV(c.p2);
            p3.setV(c.p3);
            p4.setV(c.p4);

        }
        // Side lengths, angles and qualities are not copied. _center is assigned by reference, so
        // both contours then hold the same centre object.
        idLine = c.idLine; idParall = c.idParall; idPerp1 = c.idPerp1; idPerp2 = c.idPerp2;
        isNotGood = c.isNotGood;
        containScreenLine = c.containScreenLine;
        area = c.area;
        ro = c.ro;
        _center = c._center;
    }



    /**
     * A standalone check that mirrors isGoodContour with its own thresholds. It also writes the
     * area field as a side effect.
     */
    public boolean checkContour(int width, int height){
        // process each edge
        Vector2d[] corners = {p1,p2,p3,p4};
        Vector2d[] edges = { corners[0].subtract(corners[1]),// p1-p2
                             corners[1].subtract(corners[2]),// p2-p3
                             corners[2].subtract(corners[3]),// p3-p4
                             corners[3].subtract(corners[0])// p4-p1
        };
        // normalize edges
        Vector2d[] edges_normalized = new Vector2d[edges.length];
        for(int i = 0; i<edges.length;i++)
            edges_normalized[i] = edges[i].normalizeVector();

        float[] edges_length = {edges[0].length(),edges[1].length(),edges[2].length(),edges[3].length()};

        // check if all point are exist
        for(int i = 0; i<edges_length.length;i++){
            if (corners[i]==null)
                return false;
        }

        // check if all point are in range
        for(int i = 0; i<edges_length.length;i++){
            if (is_out_of_range(corners[i],width,height))
                return false;
        }
        // check if all edges larger then 25% of image scale
        float border = 0.25f * Math.min(width, height);
        for(int i = 0; i<edges_length.length;i++){
            if (edges_length[i]<border)
                return false;
        }


        // check edges ratio
        // ratio must be larger than 1/3
        float ratio = 3f;
        // Checks every pair of sides, all six, in both directions. For example 900 against 280
        // gives 3.21, which is over 3, so the contour fails.
        for(int i_e1 = 0; i_e1<edges_length.length;i_e1++){
            for(int i_e2 = i_e1+1; i_e2<edges_length.length;i_e2++){
                if (edges_length[i_e1]/edges_length[i_e2]>ratio) // test edge ratio, than assume the rectangle is not valid
                    return false;
                if (edges_length[i_e1]/edges_length[i_e2]<(1.f/ratio)) // test edge ratio, than assume the rectangle is not valid
                    return false;
            }
        }

        // check angles
        float angle_min_radian = 0.5235988f; // should be at least 30 degree
        // Same formula as calculateLengthsAndAngles. The four values are the interior angles at
        // p2, p3, p4 and p1.
        float[] angles_radian = {(float) (Math.PI - Math.acos(edges_normalized[0].scalarMultiplie(edges_normalized[1]))),    // between edge 1 and edge 2
                                 (float) (Math.PI - Math.acos(edges_normalized[1].scalarMultiplie(edges_normalized[2]))),    // between edge 2 and edge 3
                                 (float) (Math.PI - Math.acos(edges_normalized[2].scalarMultiplie(edges_normalized[3]))),    // between edge 3 and edge 4
                                 (float) (Math.PI - Math.acos(edges_normalized[3].scalarMultiplie(edges_normalized[0])))     // between edge 4 and edge 1
        };

        for(int i = 0; i<angles_radian.length;i++){
            if(angles_radian[i]<angle_min_radian)    // existing small angle
                return false;
        }

        // calculate square of found rectangle
        area = 0.5f * (Math.abs(corners[1].subtract(corners[0]).vectorMutliply(corners[3].subtract(corners[0])))    // square of first tri
                     + Math.abs(corners[1].subtract(corners[2]).vectorMutliply(corners[3].subtract(corners[2]))));  // square of second tri

        // The area must exceed a square whose side is the border. For 1080 px that is 270², or
        // 72900.
        return area > border*border;
    }

    private boolean is_out_of_range(Vector2d vector2d, int width, int height) {
        // Same closed-rectangle test as farAnalyze, with points on the border counted as inside.
        return vector2d.x<0 || vector2d.y<0 || vector2d.x>width || vector2d.y>height;
    }


    /**
     * Corners are in screen coordinates and are moved to the intersections of lines refitted from
     * edge samples in img. If any side fails, the contour is marked not good and its corners stay
     * as they were.
     */
    public void refinement(int screenWidth, int screenHeight, Mat img) {
        calculateLengthsAndAngles();
        // array of sides length using for set edge sample division
        float[] lengths = new float[]{  l1,
                                        l2,
                                        l3,
                                        l4
        };
        // corners of the contour, closed by the first one
        Vector2d[] corners = new Vector2d[]{    p1,
                                                p2,
                                                p3,
                                                p4,
                                                p1
        };

        LineParametric2D_F32[] lines = new LineParametric2D_F32[4];
        for (int i=0; i<lines.length;i++)
            lines[i] = new LineParametric2D_F32();

        ArrayStats.max(lengths);
        ArrayStats.min(lengths);

        // sample count per edge scales with the larger screen side
        int sample_resolution = 50;
        // The sample count scales with side length relative to the larger screen side. A 768 px
        // side on a 1920 px screen gives int(768 * 50 / 1920) + 1 = 21 samples.
        float scaleEdge = (float) sample_resolution/Math.max(screenWidth, screenHeight);

        // screen to frame factor
        float img_ratio_x = (float) img.cols()/screenWidth,
                img_ratio_y = (float) img.rows()/screenHeight;

        int err_lines = 0;

        // get points on every edge
        for(int e=0;e<4;e++){
            // The +1 puts samples at both ends of the side. With linearNorm = 1/(num_sample-1),
            // alpha runs from 0 to 1.
            int num_sample = ((int) (lengths[e]*scaleEdge))+1;
            boolean[] _mask = new boolean[num_sample]; // booleans flags for hide and open the points
            Vector2d[] _sample = new Vector2d[num_sample];

            float edge_length = lengths[e], linearNorm = 1.0f/((float)num_sample-1);
            // getSample
            float alpha = 0.f;

            for(int i=0; i<_sample.length; i++){
                Vector2d sample_point = corners[e].ratioPoint(corners[e+1],alpha);
                // Each sample is scaled from screen to image pixels, so the points fed to the fit
                // are in image coordinates. corners[e] passed alongside them stay in screen
                // coordinates.
                sample_point.multiplyScalar(img_ratio_x,img_ratio_y);

                _sample[i] = sample_point;
                _mask[i] = false;

                alpha += linearNorm;
            }

            // sobel in image frame
            Vector2d directFromPrevious = corners[e+1].subtract(corners[e]),
                    dnorm = directFromPrevious.getNormVector().normalizeVector();

            // search corners by sobel node
            PointClassifier.divisor = 40;

            PointClassifier.classifyPoints(_sample, _mask, null, dnorm, img, false);

            // case then array empty points of edge
            if(BoolArrayUtils.countTrue(_mask)<4){
                AppData.logError(AppData.logTag,"bad line (postfilter), id = "+ e);
                lines[e] = null;
                err_lines++;
                continue;
            }

            // fit the line through the remaining points
            LineFitter.fitLineAndOutput(Arrays.asList(_sample),
                                        _mask,
                                        corners[e],
                                        corners[e+1],
                                        lines[e],
                                        PointClassifier.window,
                                        true);

            // case then too few points remain after line fitting
            if(BoolArrayUtils.countTrue(_mask)<4){
                AppData.logError(AppData.logTag,"bad line (approx), id = "+ e);
                lines[e] = null;
                err_lines++;
                continue;
            }
        }

        AppData.logError(AppData.logTag, "good_lines_count = " + err_lines);
        // One failed side is enough to reject the contour. The corners are left as they were
        // rather than partly moved.
        if(err_lines > 0){
            isNotGood = true;
            return;
        }
        // Corner order matches the sides: p1 from sides p1–p2 and p4–p1, p2 from p1–p2 and p2–p3,
        // and so on.
        p1.setV(LineIntersector.intersect(lines[0],lines[3]));
        p2.setV(LineIntersector.intersect(lines[0],lines[1]));
        p3.setV(LineIntersector.intersect(lines[1],lines[2]));
        p4.setV(LineIntersector.intersect(lines[2],lines[3]));
    }

    /**
     * Same steps as the Mat overload, but samples are scaled by the GrayU8 size. Time spent
     * classifying samples and fitting lines is added up across all four sides and logged.
     */
    public void refinement(int screenWidth, int screenHeight, GrayU8 gray) {
        calculateLengthsAndAngles();
        // array of sides length using for set edge sample division
        float[] lengths = new float[]{  l1,
                                        l2,
                                        l3,
                                        l4
        };
        // corners of the contour, closed by the first one
        Vector2d[] corners = new Vector2d[]{    p1,
                                                p2,
                                                p3,
                                                p4,
                                                p1
        };

        LineParametric2D_F32[] lines = new LineParametric2D_F32[4];
        for (int i=0; i<lines.length;i++)
            lines[i] = new LineParametric2D_F32();

        ArrayStats.max(lengths);
        ArrayStats.min(lengths);

        // sample count per edge scales with the larger screen side
        int sample_resolution = 50;
        float scaleEdge = (float) sample_resolution/Math.max(screenWidth, screenHeight);

        // screen to frame factor
        float img_ratio_x = (float) gray.getWidth()/screenWidth,
                img_ratio_y = (float) gray.getHeight()/screenHeight;

        int err_lines = 0;
        long subpix_search_time = 0,
                line_approximation_time = 0;

        // get points on every edge
        for(int e=0;e<4;e++){
            // Sample count per side, as in the Mat overload: about 50 samples across the larger
            // screen side, plus one for the far end.
            int num_sample = ((int) (lengths[e]*scaleEdge))+1;
            boolean[] _mask = new boolean[num_sample]; // booleans flags for hide and open the points
            Vector2d[] _sample = new Vector2d[num_sample];

            float edge_length = lengths[e], linearNorm = 1.0f/((float)num_sample-1);
            // getSample
            float alpha = 0.f;

            for(int i=0; i<_sample.length; i++){
                Vector2d sample_point = corners[e].ratioPoint(corners[e+1],alpha);
                sample_point.multiplyScalar(img_ratio_x,img_ratio_y);

                _sample[i] = sample_point;
                _mask[i] = false;

                alpha += linearNorm;
            }

            // sobel in image frame
            Vector2d directFromPrevious = corners[e+1].subtract(corners[e]),
                     dnorm = directFromPrevious.getNormVector().normalizeVector();

            // search corners by sobel node
            PointClassifier.divisor = 40;

            long t = System.currentTimeMillis();
            // The static divisor set above carries over to other classifier calls in the same
            // process.
            PointClassifier.classifyPoints(_sample, _mask, null, dnorm, gray, false);
            subpix_search_time += System.currentTimeMillis() - t;

            // case then array empty points of edge
            if(BoolArrayUtils.countTrue(_mask)<4){
                AppData.logError(AppData.logTag, "bad line (postfilter), id = "+ e);
                lines[e] = null;
                err_lines++;
                continue;
            }

            t = System.currentTimeMillis();
            // fit the line through the remaining points
            LineFitter.fitLineAndOutput(Arrays.asList(_sample),
                    _mask,
                    corners[e],
                    corners[e+1],
                    lines[e],
                    PointClassifier.window,
                    true);
            line_approximation_time += System.currentTimeMillis() - t;

            // case then too few points remain after line fitting
            if(BoolArrayUtils.countTrue(_mask)<4){
                AppData.logError(AppData.logTag, "bad line (approx), id = "+ e);
                lines[e] = null;
                err_lines++;
                continue;
            }
        }
        AppData.logError(AppData.testTimeTag, "sobel nodes time = " + subpix_search_time);
        AppData.logError(AppData.testTimeTag, "regression time = " + line_approximation_time);

        AppData.logError(AppData.logTag, "good_lines_count = " + err_lines);
        // Any rejected side marks the contour not good and leaves its corners unchanged.
        if(err_lines > 0){
            isNotGood = true;
            return;
        }
        // The corners become the intersections of the fitted lines. Cached area, angles and centre
        // are not refreshed here.
        p1.setV(LineIntersector.intersect(lines[0],lines[3]));
        p2.setV(LineIntersector.intersect(lines[0],lines[1]));
        p3.setV(LineIntersector.intersect(lines[1],lines[2]));
        p4.setV(LineIntersector.intersect(lines[2],lines[3]));
    }


}
