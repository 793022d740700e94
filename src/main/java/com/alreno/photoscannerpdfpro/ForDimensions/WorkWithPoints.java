/*
 * Resamples the part of a bitmap bounded by a screen-space quadrilateral into an upright
 * rectangular image, or passes the parameters for that to a RenderScript kernel. SetBeginSettings
 * must run first. It measures the sides, sorts the shape into a parallelogram or a shape with one
 * or two vanishing points, and builds a new coordinate system whose axes point toward those
 * points. It then moves the corners into that system with the perspective divided out.
 * setDensityImage picks the output size from the estimated pixel area and aspect ratio and sets
 * the sampling grid, after which RUNgetNewImage walks the grid on the CPU or the first
 * setSettingsToRenderScript overload hands the same state to a kernel.
 */
package com.alreno.photoscannerpdfpro.ForDimensions;

import android.graphics.Bitmap;
import android.renderscript.Double2;
import android.renderscript.Double4;
import android.renderscript.RenderScript;

import com.alreno.photoscannerpdfpro.ScriptC_imageConversion;
import com.alreno.photoscannerpdfpro.ScriptC_imageConversionParall;

import static java.lang.Math.abs;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class WorkWithPoints {

    /**
     * Output size in pixels, set by setDensityImage or by the corner-point overload of
     * setSettingsToRenderScript; after either call it equals xPixelsSize and yPixelsSize.
     */
    public  int NewPictureWidth,NewPictureHeight;
    public  int xPixelsSize,yPixelsSize;
    /**
     * Distances from NewOriginCS to the two vanishing points, used as divisors in the perspective
     * formulas. For an axis without a vanishing point, the value is the length of the marker
     * vector placed along the parallel side, and the formulas for that case do not read it.
     */
    private double vanishingDistanceX,vanishingDistanceY;
    /**
     * Per-side data from setParametersMarkersAngles. A (node0−node1) and B (node2−node3) are
     * opposite sides, as are C (node0−node3) and D (node1−node2). cos1..cos4 are dot products at
     * corners 1, 2, 3 and 0, and each lineOffset is the constant term of its side's line equation
     * with normal (−y, x).
     */
    double edgeLengthA,edgeLengthB,edgeLengthC,edgeLengthD, cos1,cos2,cos3,cos4, lineOffset1,lineOffset2,lineOffset3,lineOffset4;
    private int OldPictureWidth,OldPictureHeight;
    /**
     * New-system distance covered by one output pixel on each axis: dist1/width and dist2/height.
     */
    private Vector2d_Double density;
    /**
     * Bitmap pixels per screen unit on each axis, used to scale screen positions to getPixel
     * coordinates; a 3000-wide bitmap on a 1000-wide screen gives x = 3.0.
     */
    Vector2d_Double densityOldImage;
    private int  screenWidth,  screenHeigth;
    /**
     * Two rows whose columns are the two axis directions, so multiplying a new-system point (u, v)
     * by them gives u·VPoint1 + v·VPoint2 in old coordinates.
     */
    private Vector2d_Double[] matrixToGlobalCS;
    /**
     * Origin of the new coordinate system in screen coordinates; corners and vanishing points are
     * measured relative to it.
     */
    private Vector2d_Double NewOriginCS;
    /**
     * stepForGrid is the signed per-pixel grid step. VPoint1 and VPoint2 hold vanishing points, or
     * a marker along a parallel side, while SetBeginSettings runs, and normalised axis directions
     * after it.
     */
    private Vector2d_Double stepForGrid, VPoint1,VPoint2;
    Vector2d_Double leftUp= new Vector2d_Double();
    /**
     * The four corners in order around the shape. They hold screen coordinates until the end of
     * SetBeginSettings, which rewrites them in place into the perspective-corrected new system.
     */
    private Vector2d_Double _Nodes[] = new Vector2d_Double[4];
    /**
     * x of the vertical line on which the two-vanishing-point case places the new origin.
     */
    private double XcenterScreen;
    /**
     * Target pixel count of the output: the quadrilateral's share of the screen times the bitmap's
     * pixel count, capped at the whole bitmap.
     */
    private double area;
    /**
     * EpsParall bounds the cross product of two edge directions below which they count as
     * parallel; EpsNull is the tolerance for a coordinate difference to count as zero.
     */
    private double EpsParall=0.017f,EpsNull=1.0;
    /**
     * Requested aspect ratio. setDensityImage and the corner-point overload may store its
     * reciprocal, and that overload may store the measured side ratio instead; the new value
     * persists into later calls.
     */
    private double currentFormat;
    private double aspectDimensionsImage;
    /**
     * Output pixels in row-major order, index = row·NewPictureWidth + column; only
     * setDensityImage(false) allocates it.
     */
    int[] NewRGB;

    public void ClearRGB()
    {
        // After this, getRGB returns null until setDensityImage(false) allocates a new buffer.
        NewRGB =null;
    }

    /**
     * Which vanishing distances the perspective formulas use: both flags true for two vanishing
     * points, one true for one, and both false after the parallelogram path.
     */
    boolean XPointSch, YPointSch;
    /**
     * Index in _Nodes of the corner copied into leftUp; setDensityImage uses it to find that
     * corner's two neighbours.
     */
    int idLeftUp;
    Vector2d_Double edgeVector1 = new Vector2d_Double(), edgeVector2=new Vector2d_Double(), edgeVector3=new Vector2d_Double(), edgeVector4=new Vector2d_Double();

    /**
     * Converts a point in place from old to new coordinates by shifting by the origin and
     * projecting onto the two axes. This undoes the matrix step of the conversions below because
     * every branch of SetBeginSettings that builds the axes makes them perpendicular.
     */
    private void GetNewCSVector(Vector2d_Double vectorCur)
    {
        vectorCur.subtractVoid(NewOriginCS);
        vectorCur.setV(VPoint1.scalarMultiplie(vectorCur),VPoint2.scalarMultiplie(vectorCur));
    }

    public boolean isAreParallelogramm;


    /**
     * Forward perspective for two vanishing points: divide by 1 + x/dX + y/dY, then map back to
     * screen coordinates. With dX = 100 and dY = 200, new point (50, 20) is divided by 1.6, giving
     * (31.25, 12.5), before the matrix and origin are applied.
     */
    private void PerspectiveConversion_AndReturnToOldCS(Vector2d_Double v)
    {
        v.divideScalar(1.0+ v.x/ vanishingDistanceX + v.y/ vanishingDistanceY);
        v.setV(matrixToGlobalCS[0].scalarMultiplie(v),matrixToGlobalCS[1].scalarMultiplie(v));
        v.add(NewOriginCS);
    }

    /**
     * Same mapping with only the x vanishing distance in the divisor, for a single vanishing point
     * on that axis.
     */
    private void PerspectiveConversion_AndReturnToOldCS_ForPointSchX(Vector2d_Double v)
    {
        v.divideScalar(1.0+ v.x/ vanishingDistanceX);
        v.setV(matrixToGlobalCS[0].scalarMultiplie(v),matrixToGlobalCS[1].scalarMultiplie(v));
        v.add(NewOriginCS);
    }

    /**
     * Same mapping with only the y vanishing distance in the divisor.
     */
    private void PerspectiveConversion_AndReturnToOldCS_ForPointSchY(Vector2d_Double v)
    {
        v.divideScalar(1.0+ v.y/ vanishingDistanceY);
        v.setV(matrixToGlobalCS[0].scalarMultiplie(v),matrixToGlobalCS[1].scalarMultiplie(v));
        v.add(NewOriginCS);
    }

    /**
     * Picks the grid's starting corner in new coordinates. The signs of VPoint2.y and VPoint1.x
     * show which way the axes face on screen and select one of four comparison predicates. The
     * first node in index order whose predicate holds against the other three wins; if none
     * matches, leftUp and idLeftUp keep their previous values.
     */
    private void SearchLeftUpNode()
    {
        if(VPoint2.y>0)
        {
            if(VPoint1.x<0)
            {
                if (_Nodes[0].MoreX_MoreY(_Nodes[1],_Nodes[2],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[0]); idLeftUp=0; return;
                }
                if (_Nodes[1].MoreX_MoreY(_Nodes[0],_Nodes[2],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[1]);idLeftUp=1; return;
                }
                if (_Nodes[2].MoreX_MoreY(_Nodes[1],_Nodes[0],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[2]);idLeftUp=2; return;
                }
                if (_Nodes[3].MoreX_MoreY(_Nodes[0],_Nodes[1],_Nodes[2]))
                {
                    leftUp.setV(_Nodes[3]);idLeftUp=3; return;
                }
            }
            else
            {
                if (_Nodes[0].MoreY_LessX(_Nodes[1],_Nodes[2],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[0]);idLeftUp=0; return;
                }
                if (_Nodes[1].MoreY_LessX(_Nodes[0],_Nodes[2],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[1]);idLeftUp=1; return;
                }
                if (_Nodes[2].MoreY_LessX(_Nodes[1],_Nodes[0],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[2]);idLeftUp=2; return;
                }
                if (_Nodes[3].MoreY_LessX(_Nodes[0],_Nodes[1],_Nodes[2]))
                {
                    leftUp.setV(_Nodes[3]);idLeftUp=3; return;
                }
            }
        }
        else
        {
            if(VPoint1.x<0)
            {
                if (_Nodes[0].MoreX_LessY(_Nodes[1],_Nodes[2],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[0]);idLeftUp=0; return;
                }
                if (_Nodes[1].MoreX_LessY(_Nodes[0],_Nodes[2],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[1]);idLeftUp=1; return;
                }
                if (_Nodes[2].MoreX_LessY(_Nodes[1],_Nodes[0],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[2]);idLeftUp=2; return;
                }
                if (_Nodes[3].MoreX_LessY(_Nodes[0],_Nodes[1],_Nodes[2]))
                {
                    leftUp.setV(_Nodes[3]);idLeftUp=3; return;
                }
            }
            else
            {
                if (_Nodes[0].LessX_LessY(_Nodes[1],_Nodes[2],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[0]);idLeftUp=0; return;
                }
                if (_Nodes[1].LessX_LessY(_Nodes[0],_Nodes[2],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[1]);idLeftUp=1; return;
                }
                if (_Nodes[2].LessX_LessY(_Nodes[1],_Nodes[0],_Nodes[3]))
                {
                    leftUp.setV(_Nodes[2]);idLeftUp=2; return;
                }
                if (_Nodes[3].LessX_LessY(_Nodes[0],_Nodes[1],_Nodes[2]))
                {
                    leftUp.setV(_Nodes[3]);idLeftUp=3; return;
                }
            }
        }
    }


    // every side must be axis-aligned (within EpsNull) after the conversion
    private Exception correctionRect() {
        // Sides a to d walk the nodes 0→1→2→3→0 in the rectified system.
        Vector2d_Double a= new Vector2d_Double(_Nodes[0].subtract(_Nodes[1])), b= new Vector2d_Double(_Nodes[1].subtract(_Nodes[2])), c= new Vector2d_Double(_Nodes[2].subtract(_Nodes[3])), d= new Vector2d_Double(_Nodes[3].subtract(_Nodes[0]));
        // A side fails only when both its components exceed EpsNull, i.e. it is slanted: (0.5,
        // 120) passes and (3, 120) fails. The result is returned as an object, not thrown, so the
        // caller must test it for non-null.
        if (!(abs(a.x)>EpsNull&&abs(a.y)>EpsNull)){
        if (!(abs(b.x)>EpsNull&&abs(b.y)>EpsNull)){
            if (!(abs(c.x)>EpsNull&&abs(c.y)>EpsNull)){
                if (!(abs(d.x)>EpsNull&&abs(d.y)>EpsNull))
                    return null;}}}
        return new Exception();
    }


    private boolean isSimilarToRectangle()
    {
        // True only when every corner's |cos| is under the same fixed bound, i.e. all four corners
        // are near right angles.
        return abs(cos1)<0.12186934340514748 && abs(cos2)<0.12186934340514748 && abs(cos3)<0.12186934340514748 && abs(cos4)<0.12186934340514748;
    }

    /**
     * Inverse of the forward step: divide by 1 − x/dX − y/dY. With dX = 100 and dY = 200, (31.25,
     * 12.5) gives divisor 0.625 and returns (50, 20). Points on the line through both vanishing
     * points, where the divisor is zero, go to infinity.
     */
    private void returnPerspectiveConversion(Vector2d_Double v)
    {
        v.divideScalar(1.0- v.x/ vanishingDistanceX - v.y/ vanishingDistanceY);
    }

    /**
     * X-only inverse, matching PerspectiveConversion_AndReturnToOldCS_ForPointSchX.
     */
    private void returnPerspectiveConversion_X(Vector2d_Double v)
    {
        v.divideScalar(1.0- v.x/ vanishingDistanceX);
    }

    /**
     * Y-only inverse, matching PerspectiveConversion_AndReturnToOldCS_ForPointSchY.
     */
    private void returnPerspectiveConversion_Y(Vector2d_Double v)
    {
        v.divideScalar(1.0- v.y/ vanishingDistanceY);
    }


    /**
     * Recomputes edge vectors, lengths, corner cosines and line offsets from the current _Nodes.
     * SetBeginSettings calls it again after moving a corner so that later intersections use the
     * moved corner. Opposite pairs are (edgeVector1, edgeVector2) and (edgeVector3, edgeVector4).
     */
    private void setParametersMarkersAngles()
    {
        edgeVector1.setV(_Nodes[0].subtract(_Nodes[1]));
        edgeVector2.setV(_Nodes[2].subtract(_Nodes[3]));
        edgeVector3.setV(_Nodes[0].subtract(_Nodes[3]));
        edgeVector4.setV(_Nodes[1].subtract(_Nodes[2]));

        edgeLengthA= edgeVector1.normalizeAndRetLength();
        edgeLengthB= edgeVector2.normalizeAndRetLength();
        edgeLengthC = edgeVector3.normalizeAndRetLength();
        edgeLengthD = edgeVector4.normalizeAndRetLength();

        cos1 = edgeVector1.scalarMultiplie(edgeVector4);
        cos2 = edgeVector4.scalarMultiplie(edgeVector2);
        cos3 = edgeVector2.scalarMultiplie(edgeVector3);
        cos4 = edgeVector3.scalarMultiplie(edgeVector1);

        lineOffset1 = - _Nodes[0].scalarMultiplie(-edgeVector1.y,edgeVector1.x);
        lineOffset2 = - _Nodes[2].scalarMultiplie(-edgeVector2.y,edgeVector2.x);
        lineOffset3 = - _Nodes[0].scalarMultiplie(-edgeVector3.y,edgeVector3.x);
        lineOffset4 = - _Nodes[2].scalarMultiplie(-edgeVector4.y,edgeVector4.x);
    }

    private void setRectAfterPerspectiveConversion(Vector2d_Double[] V)
    {
        // Undoes the perspective of all four corners with the formula matching the vanishing
        // points found; the Y-only variant also runs when neither flag is set.
        if(XPointSch&&YPointSch)
        {
            returnPerspectiveConversion(V[0]);
            returnPerspectiveConversion(V[1]);
            returnPerspectiveConversion(V[2]);
            returnPerspectiveConversion(V[3]);
        }
        else
        {
            if(XPointSch)
            {
                returnPerspectiveConversion_X(V[0]);
                returnPerspectiveConversion_X(V[1]);
                returnPerspectiveConversion_X(V[2]);
                returnPerspectiveConversion_X(V[3]);
            }
            else
            {
                returnPerspectiveConversion_Y(V[0]);
                returnPerspectiveConversion_Y(V[1]);
                returnPerspectiveConversion_Y(V[2]);
                returnPerspectiveConversion_Y(V[3]);
            }
        }
    }

    /**
     * Must run before setRectAfterPerspectiveConversion, which expects new-system coordinates.
     */
    private void setRectToNewCS(Vector2d_Double[] V)
    {
        GetNewCSVector(V[0]);
        GetNewCSVector(V[1]);
        GetNewCSVector(V[2]);
        GetNewCSVector(V[3]);
    }


    /**
     * Entry point that must precede every other method. w and h are the bitmap size, Width and
     * Heigth the screen size. Returns null when the rectified corners are axis-aligned, otherwise
     * an Exception object; the parallelogram path returns null at once.
     */
    public Exception SetBeginSettings(Vector2d P1, Vector2d P2, Vector2d P3, Vector2d P4, double XCenter, int w, int h, int Width, int Heigth, double currentAspectRatio)
    {
        XPointSch=false;
        YPointSch=false;
        currentFormat = currentAspectRatio;
        OldPictureWidth = w;
        OldPictureHeight = h;
        screenWidth = Width;
        screenHeigth = Heigth;
        densityOldImage = new Vector2d_Double((double)OldPictureWidth/(double)screenWidth, (double)OldPictureHeight /(double)screenHeigth);
        matrixToGlobalCS = new Vector2d_Double[2];
        XcenterScreen = XCenter;
        _Nodes[0] = new Vector2d_Double(P1);
        _Nodes[1] = new Vector2d_Double(P2);
        _Nodes[2] = new Vector2d_Double(P3);
        _Nodes[3] = new Vector2d_Double(P4);
        setParametersMarkersAngles();
        // Quadrilateral area from the diagonals p (P1−P3) and q (P2−P4) and the opposite side
        // pairs: sqrt(4p²q² − (C²+D²−A²−B²)²)/4. For a rectangle with A = B = 4 and C = D = 3, the
        // diagonals are 5 and the result is sqrt(2500 − 196)/4 = 12.
        area = sqrt(P1.subtract(P3).NormSqr()*P2.subtract(P4).NormSqr()*4.0f - pow(edgeLengthC*edgeLengthC + edgeLengthD*edgeLengthD - edgeLengthA*edgeLengthA - edgeLengthB*edgeLengthB,2))/4.0;
        // Converted to a screen fraction, then to bitmap pixels: 25% of the screen over a
        // 3000×4000 bitmap gives 3,000,000. A fraction of 1 or more is capped at the full bitmap.
        area/=(double)(screenWidth*Heigth);
        if(area<1.0)
            area = (int)(area*(double)(OldPictureWidth*OldPictureHeight));
        else area = OldPictureWidth*OldPictureHeight;
        // Cross products of opposite sides. With unit edges these equal the sine of the angle
        // between the sides, so a value under EpsParall means that pair is parallel and has no
        // vanishing point.
        double denom1=edgeVector1.y*edgeVector2.x-edgeVector2.y*edgeVector1.x;
        double denom2=edgeVector3.y*edgeVector4.x-edgeVector4.y*edgeVector3.x;
        // Corner average, used only to aim rays at the vanishing points in the mixed-sign case
        // below.
        Vector2d_Double centerRect = _Nodes[0].addReturnVector2d_Double(_Nodes[1]).addReturnVector2d_Double(_Nodes[2]).addReturnVector2d_Double(_Nodes[3]);
        centerRect.divideScalar(4.0);
        isAreParallelogramm=false;
        // Both pairs are parallel, so node 2 is rebuilt as node1 + (node3 − node0) to make an
        // exact parallelogram. If node 2 then lies below y = 0, node 3's y is raised by that
        // amount and node 2's y set to 0. Edge lengths and area keep their earlier values, and no
        // axes, origin or vanishing distances are set on this path.
        if(abs(denom1)<EpsParall&&abs(denom2)<EpsParall)
        {
            isAreParallelogramm=true;
            _Nodes[2].setV(_Nodes[1].addReturnVector2d_Double(_Nodes[3].subtract(_Nodes[0])));
            if(_Nodes[2].y<0)
            {
                _Nodes[3].y -= _Nodes[2].y;
                _Nodes[2].y = 0;
            }
            return null;
        }
        else if(abs(denom1)<EpsParall)
        {
            YPointSch=true;
            Vector2d_Double v;
            if(edgeLengthA >=edgeLengthB)
            {
                _Nodes[3].setV(_Nodes[2].addReturnVector2d_Double(edgeVector1.multiplyScalarRet(edgeLengthB)));
                setParametersMarkersAngles();
                // Solves the line equations of C and D by Cramer's rule to get their intersection.
                VPoint2= new Vector2d_Double((lineOffset4* edgeVector3.x-lineOffset3* edgeVector4.x)/( edgeVector3.x* edgeVector4.y- edgeVector3.y* edgeVector4.x),( edgeVector4.y*lineOffset3-lineOffset4* edgeVector3.y)/( edgeVector3.y* edgeVector4.x- edgeVector4.y* edgeVector3.x));
                // NewOriginCS is the foot of the perpendicular from the vanishing point onto line
                // A: its component along the edge is sigma, and lineOffset1 fixes its distance
                // across the line. VPoint1 is placed one edge vector along A from there, so after
                // the shared tail it is A's direction, perpendicular to the vanishing axis.
                double sigma = VPoint2.scalarMultiplie(edgeVector1);
                double x1 = edgeVector1.scalarMultiplie(sigma,lineOffset1)/edgeVector1.NormSqr();
                double x2 = edgeVector1.scalarMultiplie(-lineOffset1,sigma)/edgeVector1.NormSqr();
                NewOriginCS=new Vector2d_Double(x1,x2);
                v=new Vector2d_Double(NewOriginCS.addReturnVector2d_Double(edgeVector1));
            }
            else
            {
                // Mirror of the branch above: A is rebuilt along B and the origin is projected
                // onto line B.
                _Nodes[1].setV(_Nodes[0].addReturnVector2d_Double(edgeVector2.multiplyScalarRet(edgeLengthA)));
                setParametersMarkersAngles();
                VPoint2= new Vector2d_Double((lineOffset4* edgeVector3.x-lineOffset3* edgeVector4.x)/( edgeVector3.x* edgeVector4.y- edgeVector3.y* edgeVector4.x),( edgeVector4.y*lineOffset3-lineOffset4* edgeVector3.y)/( edgeVector3.y* edgeVector4.x- edgeVector4.y* edgeVector3.x));
                double sigma = VPoint2.scalarMultiplie(edgeVector2);
                double x1 = edgeVector2.scalarMultiplie(sigma,lineOffset2)/edgeVector2.NormSqr();
                double x2 = edgeVector2.scalarMultiplie(-lineOffset2,sigma)/edgeVector2.NormSqr();
                NewOriginCS=new Vector2d_Double(x1,x2);
                v=new Vector2d_Double(NewOriginCS.addReturnVector2d_Double(edgeVector2));
            }
            VPoint1 = new Vector2d_Double(v);
        }
        else
        if(abs(denom2)<EpsParall)
        {
            // Only C and D are parallel, so the vanishing point is where lines A and B meet. The
            // shorter of C and D is rebuilt along the longer, and VPoint2 becomes the marker along
            // that side.
            XPointSch=true;
            Vector2d_Double v;
            if(edgeLengthC >= edgeLengthD)
            {
                _Nodes[1].setV(_Nodes[2].addReturnVector2d_Double(edgeVector3.multiplyScalarRet(edgeLengthD)));
                setParametersMarkersAngles();
                VPoint1= new Vector2d_Double((lineOffset2* edgeVector1.x-lineOffset1* edgeVector2.x)/( edgeVector1.x* edgeVector2.y- edgeVector1.y* edgeVector2.x),( edgeVector2.y*lineOffset1-lineOffset2* edgeVector1.y)/( edgeVector1.y* edgeVector2.x- edgeVector2.y* edgeVector1.x));
                double sigma = VPoint1.scalarMultiplie(edgeVector3);
                double x1 = edgeVector3.scalarMultiplie(sigma,lineOffset3)/edgeVector3.NormSqr();
                double x2 = edgeVector3.scalarMultiplie(-lineOffset3,sigma)/edgeVector3.NormSqr();
                NewOriginCS=new Vector2d_Double(x1,x2);
                v=new Vector2d_Double(NewOriginCS.addReturnVector2d_Double(edgeVector3));
            }
            else
            {
                _Nodes[0] = new Vector2d_Double(_Nodes[3].addReturnVector2d_Double(edgeVector4.multiplyScalarRet(edgeLengthC)));
                setParametersMarkersAngles();
                VPoint1= new Vector2d_Double((lineOffset2* edgeVector1.x-lineOffset1* edgeVector2.x)/( edgeVector1.x* edgeVector2.y- edgeVector1.y* edgeVector2.x),( edgeVector2.y*lineOffset1-lineOffset2* edgeVector1.y)/( edgeVector1.y* edgeVector2.x- edgeVector2.y* edgeVector1.x));
                double sigma = VPoint1.scalarMultiplie(edgeVector4);
                double x1 = edgeVector4.scalarMultiplie(sigma,lineOffset4)/edgeVector4.NormSqr();
                double x2 = edgeVector4.scalarMultiplie(-lineOffset4,sigma)/edgeVector4.NormSqr();
                NewOriginCS=new Vector2d_Double(x1,x2);
                v=new Vector2d_Double(NewOriginCS.addReturnVector2d_Double(edgeVector4));
            }
            VPoint2 = new Vector2d_Double(v);
        }
        else
        {
            // No parallel pair: VPoint1 is where lines A and B meet and VPoint2 where C and D
            // meet; p and q are their y values.
            XPointSch=true;
            YPointSch=true;
            double denominator1= edgeVector1.x* edgeVector2.y- edgeVector1.y* edgeVector2.x;
            double denominator2= edgeVector1.y* edgeVector2.x- edgeVector2.y* edgeVector1.x;
            double p = ( edgeVector2.y*lineOffset1-lineOffset2* edgeVector1.y)/denominator2;
            double q = ( edgeVector4.y*lineOffset3-lineOffset4* edgeVector3.y)/
                    ( edgeVector3.y* edgeVector4.x- edgeVector4.y* edgeVector3.x);
            VPoint1 = new Vector2d_Double((lineOffset2* edgeVector1.x-lineOffset1* edgeVector2.x)/denominator1, p);
            VPoint2 = new Vector2d_Double((lineOffset4* edgeVector3.x-lineOffset3* edgeVector4.x)/
                    ( edgeVector3.x* edgeVector4.y- edgeVector3.y* edgeVector4.x), q);
            // The origin is sought on x = XcenterScreen at a height y where both vanishing points
            // are seen at a right angle: y² − b·y + a = 0, with roots (b ± sqrt(D))/2. For V1 =
            // (−100, 50), V2 = (300, 50) and Xc = 100, a = −37500, b = 100 and D = 160000, giving
            // roots 250 and −150.
            double a = (VPoint1.x-XcenterScreen)*(VPoint2.x-XcenterScreen)+p*q;
            double b=p+q;
            double D = b*b-4.0*a;
            // No real root, so the apex of the isosceles right triangle over segment V1–V2 is
            // used; it also sees both points at a right angle.
            if(D<0)
                NewOriginCS=new Vector2d_Double((VPoint1.x+ VPoint2.x+VPoint1.y-VPoint2.y)/2.0,(-VPoint1.x+ VPoint2.x+VPoint1.y+VPoint2.y)/2.0);
            else if(VPoint1.y>=0 && VPoint2.y>=0) {
                if(VPoint1.y > VPoint2.y)
                {
                    Vector2d_Double temp = new Vector2d_Double(VPoint2);
                    VPoint2.setV(VPoint1);
                    VPoint1.setV(temp);
                }
                NewOriginCS = new Vector2d_Double(XcenterScreen, (b - sqrt(D)) / 2.0);}
            else if(VPoint1.y<=0 && VPoint2.y<=0) {
                if(VPoint1.y < VPoint2.y)
                {
                    Vector2d_Double temp = new Vector2d_Double(VPoint2);
                    VPoint2.setV(VPoint1);
                    VPoint1.setV(temp);
                }
                NewOriginCS = new Vector2d_Double(XcenterScreen, (b + sqrt(D)) / 2.0);}
            else
            {
                // Mixed signs: the getTan values of the rays from the corner average to each
                // vanishing point decide whether the points are swapped and which root is used.
                Vector2d_Double rayVector1 = VPoint1.subtract(centerRect);
                Vector2d_Double rayVector2 = VPoint2.subtract(centerRect);

                // When VPoint1.y ≥ 0 ≥ VPoint2.y, the points are kept with the higher root if ray
                // 2's getTan is under 1 and ray 1's over 1; otherwise they are swapped and given
                // the lower root.
                if(VPoint1.y>=0&&VPoint2.y<=0)
                {
                    if(rayVector2.getTan()<1.0&&rayVector1.getTan()>1.0)
                    {
                        NewOriginCS = new Vector2d_Double(XcenterScreen, (b + sqrt(D)) / 2.0);
                    }
                    else
                    {
                        Vector2d_Double temp = new Vector2d_Double(VPoint2);
                        VPoint2.setV(VPoint1);
                        VPoint1.setV(temp);
                        NewOriginCS = new Vector2d_Double(XcenterScreen, (b - sqrt(D)) / 2.0);
                    }
                }
                else if(VPoint1.y<=0&&VPoint2.y>=0)
                {
                    // Opposite arrangement: the mirrored test swaps the points and uses the higher
                    // root; otherwise they are kept with the lower root.
                    if(rayVector1.getTan()<1.0&&rayVector2.getTan()>1.0)
                    {
                        Vector2d_Double temp = new Vector2d_Double(VPoint2);
                        VPoint2.setV(VPoint1);
                        VPoint1.setV(temp);
                        NewOriginCS = new Vector2d_Double(XcenterScreen, (b + sqrt(D)) / 2.0);
                    }
                    else
                    {
                        NewOriginCS = new Vector2d_Double(XcenterScreen, (b - sqrt(D)) / 2.0);
                    }
                }
            }
        }

        // Shared tail: the vanishing points become vectors from the origin, their lengths the
        // vanishing distances and their directions the new axes. This is the state that
        // GetNewCSVector and the perspective conversions read.
        VPoint1.subtractVoid(NewOriginCS);
        VPoint2.subtractVoid(NewOriginCS);
        vanishingDistanceX = VPoint1.Norm();
        VPoint1.normalize();
        vanishingDistanceY = VPoint2.Norm();
        VPoint2.normalize();
        // Rows (V1.x, V2.x) and (V1.y, V2.y), so a point (u, v) maps to u·VPoint1 + v·VPoint2.
        matrixToGlobalCS[0] = new Vector2d_Double(VPoint1.x,VPoint2.x);
        matrixToGlobalCS[1] = new Vector2d_Double(VPoint1.y,VPoint2.y);
        // Corners go into the new axes first and have the perspective divided out second, so
        // correctionRect checks the rectified shape.
        setRectToNewCS(_Nodes);
        setRectAfterPerspectiveConversion(_Nodes);

        return correctionRect();
    }


    /**
     * Returns the buffer itself; it is null before setDensityImage(false) and after ClearRGB.
     */
    public int[] getRGB(){return  NewRGB;}


    // calculate height and width from nodes and aspectRatio:
    public void setDensityImage(boolean setOnlySizes)
    {
        // Needs the rectified corners and axes from SetBeginSettings.
        SearchLeftUpNode();
        Vector2d_Double maxDistVector;
        double currentFormatReciprocal;
        double width, height, dist1, dist2;

        // For chosen corner k, the neighbours are k+1 and k−1 (mod 4). dist1 is the side to the
        // neighbour with the same y within EpsNull, the side along the new x axis, and dist2 is
        // the other side; if k+1 does not match, k−1 is taken for dist1.
        switch (idLeftUp)
        {
            case 0:
                if(abs(this.leftUp.y- _Nodes[1].y)<EpsNull)
                {
                    maxDistVector =this.leftUp.subtract(_Nodes[1]);
                    dist1 = maxDistVector.Norm();
                    maxDistVector =this.leftUp.subtract(_Nodes[3]);
                    dist2 = maxDistVector.Norm();
                }
                else
                {
                    maxDistVector =this.leftUp.subtract(_Nodes[3]);
                    dist1 = maxDistVector.Norm();
                    maxDistVector =this.leftUp.subtract(_Nodes[1]);
                    dist2 = maxDistVector.Norm();
                }
                break;
            case 1:
                if(abs(this.leftUp.y- _Nodes[2].y)<EpsNull)
                {
                    maxDistVector =this.leftUp.subtract(_Nodes[2]);
                    dist1 = maxDistVector.Norm();
                    maxDistVector =this.leftUp.subtract(_Nodes[0]);
                    dist2 = maxDistVector.Norm();
                }
                else
                {
                    maxDistVector =this.leftUp.subtract(_Nodes[0]);
                    dist1 = maxDistVector.Norm();
                    maxDistVector =this.leftUp.subtract(_Nodes[2]);
                    dist2 = maxDistVector.Norm();
                }
                break;
            case 2:
                if(abs(this.leftUp.y- _Nodes[3].y)<EpsNull)
                {
                    maxDistVector =this.leftUp.subtract(_Nodes[3]);
                    dist1 = maxDistVector.Norm();
                    maxDistVector =this.leftUp.subtract(_Nodes[1]);
                    dist2 = maxDistVector.Norm();
                }
                else
                {
                    maxDistVector =this.leftUp.subtract(_Nodes[1]);
                    dist1 = maxDistVector.Norm();
                    maxDistVector =this.leftUp.subtract(_Nodes[3]);
                    dist2 = maxDistVector.Norm();
                }
                break;
            case 3:
                if(abs(this.leftUp.y- _Nodes[0].y)<EpsNull)
                {
                    maxDistVector =this.leftUp.subtract(_Nodes[0]);
                    dist1 = maxDistVector.Norm();
                    maxDistVector =this.leftUp.subtract(_Nodes[2]);
                    dist2 = maxDistVector.Norm();
                }
                else
                {
                    maxDistVector =this.leftUp.subtract(_Nodes[2]);
                    dist1 = maxDistVector.Norm();
                    maxDistVector =this.leftUp.subtract(_Nodes[0]);
                    dist2 = maxDistVector.Norm();
                }
                break;
            default:
                // Zero lengths make the ratio below NaN; comparisons with NaN are false, so the
                // format is then left unchanged.
                dist1=0.0;
                dist2=0.0;
                break;
        }
        // dist2/dist1 is the measured height-to-width ratio. If it and the requested format lie on
        // opposite sides of 1, the stored format is inverted; sides 2000 and 1200 (ratio 0.6) turn
        // a 4/3 request into 0.75.
        currentFormatReciprocal = dist2/dist1;
        if((currentFormat>1.0&&currentFormatReciprocal<1.0)||(currentFormat<1.0&&currentFormatReciprocal>1.0)) currentFormat=1.0/currentFormat;

        // Makes height·width = area and height/width = format: area 3,000,000 and format 0.75 give
        // height 1500 and width 2000.
        height = sqrt(currentFormat*(double) area);
        width=  area/height;

        // true sets only the sizes; false also allocates the output buffer.
        if(setOnlySizes)
        {
            xPixelsSize=(int)width;
            yPixelsSize=(int)height;
            NewPictureWidth = xPixelsSize;
            NewPictureHeight = yPixelsSize;
        }
        else
        {
            // (int)(width·height) is never below (int)width·(int)height, so the buffer covers the
            // grid that RUNgetNewImage fills; 10.5 × 10.5 gives 110 slots for a 10 × 10 grid.
            NewRGB=new int[(int)(width*height)];
            NewPictureWidth = (int)width;
            NewPictureHeight = (int)height;
            xPixelsSize=(int)width;
            yPixelsSize=(int)height;
        }

        // Per-pixel step, so NewPictureWidth steps span dist1 and NewPictureHeight steps span
        // dist2.
        density = new Vector2d_Double(dist1 /(double)NewPictureWidth, dist2 /(double)NewPictureHeight);
        // Signs follow the axis orientation so the grid walks from leftUp across the shape. y
        // steps are negative when VPoint2.y > 0, and x steps are negative unless VPoint1.x > 0.
        if(VPoint2.y>0)
        {
            if(VPoint1.x>0)
                stepForGrid=new Vector2d_Double(density.x, -density.y);
            else
                stepForGrid=new Vector2d_Double(-density.x, -density.y);
        }
        else
        {
            if(VPoint1.x>0)
                stepForGrid=new Vector2d_Double(density.x, density.y);
            else
                stepForGrid=new Vector2d_Double(-density.x, density.y);
        }
    }


    /**
     * CPU resampling, which needs setDensityImage(false) first so that NewRGB and the grid exist.
     * Each output pixel copies one bitmap pixel with no interpolation.
     */
    public void RUNgetNewImage(Bitmap OldPicture)
    {
        Vector2d_Double Vcur= new Vector2d_Double();
        int l=0;
        double sizeXmultiplier, sizeYmultiplier;
        sizeXmultiplier=densityOldImage.x;
        sizeYmultiplier=densityOldImage.y;
        if(XPointSch&&YPointSch)
        {
            // Row i and column j; l advances in row-major order, matching the buffer layout.
            for (int i = 0; i<NewPictureHeight; i++)
                for (int j = 0; j<NewPictureWidth; j++,l++)
                {
                    // The +0.5 samples each output pixel's centre, so pixel (0, 0) sits half a
                    // step from leftUp.
                    Vcur=leftUp.addReturnVector2d_Double(stepForGrid.x*((float)j+0.5f),stepForGrid.y*((float)i+0.5f));
                    PerspectiveConversion_AndReturnToOldCS(Vcur);
                    // Screen y runs from the opposite edge to bitmap rows, so it is flipped before
                    // scaling by densityOldImage. A scaled position outside the bitmap makes
                    // getPixel throw IllegalArgumentException.
                    Vcur.y = screenHeigth -Vcur.y;
                    NewRGB[l] = OldPicture.getPixel((int)((double)(Vcur.x)*sizeXmultiplier),(int)((double)(Vcur.y)*sizeYmultiplier));
                }
        }
        else
        if(XPointSch)
            for (int i = 0; i<NewPictureHeight; i++)
                for(int j = 0; j<NewPictureWidth; j++,l++)
                {
                    Vcur=leftUp.addReturnVector2d_Double(stepForGrid.x*((float)j+0.5f),stepForGrid.y*((float)i+0.5f));
                PerspectiveConversion_AndReturnToOldCS_ForPointSchX(Vcur);
                Vcur.y = screenHeigth -Vcur.y;
                NewRGB[l] = OldPicture.getPixel((int)((double)(Vcur.x)*sizeXmultiplier),(int)((double)(Vcur.y)*sizeYmultiplier));
                }
        else
            for (int i = 0; i<NewPictureHeight; i++)
                for(int j = 0; j<NewPictureWidth; j++,l++)
                {
                    // Reached for a Y-only vanishing point and also when neither flag is set, as
                    // after the parallelogram path.
                    Vcur=leftUp.addReturnVector2d_Double(stepForGrid.x*((float)j+0.5f),stepForGrid.y*((float)i+0.5f));
                    PerspectiveConversion_AndReturnToOldCS_ForPointSchY(Vcur);
                    Vcur.y = screenHeigth -Vcur.y;
                    NewRGB[l] = OldPicture.getPixel((int)((double)(Vcur.x)*sizeXmultiplier),(int)((double)(Vcur.y)*sizeYmultiplier));
                }
    }


    /**
     * Kernel alternative to RUNgetNewImage. It reads the axes, origin, grid step, leftUp and
     * sizes, so SetBeginSettings and setDensityImage must run first. The matrix is packed row by
     * row.
     */
    public void setSettingsToRenderScript(ScriptC_imageConversion _script, RenderScript mRS)
    {
        Double2  newCS             = new Double2(NewOriginCS.x, NewOriginCS.y);
        Double4  matrixOldTonew    = new Double4(matrixToGlobalCS[0].x,matrixToGlobalCS[0].y,matrixToGlobalCS[1].x,matrixToGlobalCS[1].y);
        Double2  step              = new Double2(stepForGrid.x, stepForGrid.y);
        Double2  leftUpVertex      = new Double2(leftUp.x,leftUp.y);
        Double2  oldImageDensity   = new Double2(densityOldImage.x,densityOldImage.y);

        _script.setVanishingDistanceX(vanishingDistanceX);
        _script.setVanishingDistanceY(vanishingDistanceY);
        _script.setNewOriginCS(newCS);
        _script.setMatrixToGlobalCS(matrixOldTonew);
        _script.setStepForGrid(step);
        _script.setLeftUp(leftUpVertex);
        _script.setNewPictureHeight(NewPictureHeight);
        _script.setNewPictureWidth(NewPictureWidth);
        _script.setOldPictureHeight(OldPictureHeight);
        _script.setOldPictureWidth(OldPictureWidth);
        _script.setScreenWidth(screenWidth);
        _script.setScreenHeight(screenHeigth);
        _script.setDensityOldImage(oldImageDensity);

        // Mode 0 uses both vanishing distances, 1 only y, and 2 only x; mode 2 is also sent when
        // neither flag is set.
        long whichParam;

        if(XPointSch&&YPointSch)
        {
            whichParam = 0L;
        }
        else if(YPointSch)
        {
            whichParam = 1L;
        }
        else
        {
            whichParam = 2L;
        }

        _script.setConversionMode(whichParam);

    }


    /**
     * Sets up a kernel mapping the output grid onto the parallelogram spanned from corner 0 by the
     * vectors to corners 1 and 3. It reads edge lengths, area and currentFormat from
     * SetBeginSettings but no vanishing-point state.
     */
    public void setSettingsToRenderScript(ScriptC_imageConversionParall _scriptParall, RenderScript mRS, Vector2d[] CornersArray)
    {
        _scriptParall.setOrigin(new Double2(CornersArray[0].x,CornersArray[0].y));

        Vector2d_Double vLin = new Vector2d_Double(CornersArray[1].subtract(CornersArray[0]));
        Vector2d_Double vCol = new Vector2d_Double(CornersArray[3].subtract(CornersArray[0]));

        // The measured ratio is (A+B)/(C+D). A request within 0.01 of it is kept, one whose
        // reciprocal is within 0.01 is inverted, and otherwise the measured ratio replaces it.
        // With side sums 2000 and 1500 (ratio 1.333), a 0.75 request becomes 1.333.
        if(abs((edgeLengthA +edgeLengthB)/(edgeLengthC +edgeLengthD)-currentFormat)<0.01f)
            currentFormat=currentFormat;
        else if(abs((edgeLengthC +edgeLengthD)/(edgeLengthA +edgeLengthB)-currentFormat)<0.01f)
            currentFormat=1.0/currentFormat;
        else currentFormat= (edgeLengthA +edgeLengthB)/(edgeLengthC +edgeLengthD);

        // Here the format is width/height, the reverse of setDensityImage: area 3,000,000 and
        // format 4/3 give width 2000 and height 1500.
        double width = sqrt(currentFormat*(double)area);
        double height = (double)area/width;

        xPixelsSize = (int)width;
        yPixelsSize = (int)height;
        NewPictureWidth = xPixelsSize;
        NewPictureHeight = yPixelsSize;

        _scriptParall.setLineVector(new Double2(vLin.x,vLin.y));
        _scriptParall.setColumnVector(new Double2(vCol.x,vCol.y));
        _scriptParall.setScreenHeight((double)screenHeigth);
        _scriptParall.setOldPictureHeight(OldPictureHeight);
        _scriptParall.setOldPictureWidth(OldPictureWidth);
        _scriptParall.setNewPictureHeight(NewPictureHeight);
        _scriptParall.setNewPictureWidth(NewPictureWidth);
        // Same values as densityOldImage, computed inline.
        _scriptParall.setDensityOldImage(new Double2((double)OldPictureWidth/(double)screenWidth,(double)OldPictureHeight/(double)screenHeigth));

    }

}
