/*
 * Fits a straight line to a chosen subset of 2D points by least squares and reports the
 * root-mean-square residual. Each method moves points into a local frame centred on the midpoint
 * of v1 and v2 and rotated by the unit direction from that midpoint to v2. It fits y = slope * x +
 * intercept there, then moves the points back, so the input list is changed in place and restored
 * before returning. The vis array picks which points take part. fitLineRejectOutliers and
 * fitLineAndOutput also clear vis entries for outliers, and fitLineAndOutput writes the fitted
 * line into a LineParametric2D_F32.
 */
package com.alreno.photoscannerpdfpro.AlrenoCamera.detection2;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

import georegression.struct.line.LineParametric2D_F32;

import java.util.List;

public class LineFitter {

    /**
     * Like fitLine, but only flagged points whose index lies in start_idx..end_idx inclusive take
     * part, and points outside that range are left untouched. If no such point is flagged, the
     * result is NaN, since the RMS step divides 0 by 0.
     */
    public static float fitLineInRange(List<Vector2d> vec, boolean[] vis, int start_idx, int end_idx, Vector2d v1, Vector2d v2){
        Vector2d center_point=Vector2d.get_center(v1,v2);
        Vector2d seg_dir=v2.subtract(center_point).normalizeVector();

        // move the points into the segment's local frame
        for(int i=0;i<vec.size();i++)
            if(vis[i]&&i>=start_idx&&i<=end_idx){
             vec.get(i).subtractVoid(center_point);
             vec.get(i).rotate(seg_dir.x,seg_dir.y);
            }
        Vector2d LineParams=new Vector2d();
        {
            float sumX=0,sumY=0,sumXY=0,sumX2=0;
            int n=0;
            for(int i=0;i<vec.size();i++)
                if(vis[i]&&i>=start_idx&&i<=end_idx){
                    n++;
                    Vector2d tmp=vec.get(i);
                    sumX+=tmp.x;
                    sumY+=tmp.y;
                    sumXY+=tmp.x*tmp.y;
                    sumX2+=tmp.x*tmp.x;
                }

            // least-squares fit of y = lineSlope * x + lineIntercept
            float lineSlope = (sumX * sumY - sumXY * n) / (sumX * sumX - sumX2 * n);
            // Example: local points (-1,0), (0,1), (1,2) give n=3, sumX=0, sumY=3, sumXY=2 and
            // sumX2=2, so slope = (0-6)/(0-6) = 1 and intercept = (3-0)/3 = 1, with an RMS of 0.
            // If every point has the same local x, the denominator is 0 and the slope comes out
            // infinite or NaN.
            float lineIntercept = (sumY - sumX * lineSlope) / n;
            LineParams.setV(lineSlope,lineIntercept);
        }

        float sq_err=0;int VisCount=0;
        for(int i=0;i<vec.size();i++)
            if(vis[i]&&i>=start_idx&&i<=end_idx){
                VisCount++;
                Vector2d tmp=vec.get(i);
                // The residual is the vertical offset in the local frame, not the perpendicular
                // distance to the line.
                float tmpErr=LineParams.x*tmp.x+LineParams.y-tmp.y;
                sq_err+=tmpErr*tmpErr;
            }
        // Square root of the mean squared residual, in the same units as the input points.
        sq_err=(float)Math.sqrt(sq_err/VisCount);

        // move the points back into the original frame
        for(int i=0;i<vis.length;i++)
            if(vis[i]&&i>=start_idx&&i<=end_idx){
                // Undoes the forward step in reverse order: rotate with the y component negated,
                // then add the centre back.
                vec.get(i).rotate(seg_dir.x,-seg_dir.y);
                vec.get(i).add(center_point);
            }

        return sq_err;
    }

    /**
     * Fits every point flagged in vis over the whole list and leaves vis unchanged. With no
     * flagged points, n is 0 and the result is NaN.
     */
    public static float fitLine(List<Vector2d> vec, boolean[] vis, Vector2d v1, Vector2d v2){
        Vector2d center_point=Vector2d.get_center(v1,v2);
        Vector2d seg_dir=v2.subtract(center_point).normalizeVector();

        for(int i=0;i<vec.size();i++)
        if(vis[i]){
         vec.get(i).subtractVoid(center_point);
         vec.get(i).rotate(seg_dir.x,seg_dir.y);
        }
        float sumX=0,sumY=0,sumXY=0,sumX2=0;
        int n=0;
        for(int i=0;i<vec.size();i++)
            if(vis[i]){
                n++;
                Vector2d tmp=vec.get(i);
                sumX+=tmp.x;
                sumY+=tmp.y;
                sumXY+=tmp.x*tmp.y;
                sumX2+=tmp.x*tmp.x;
            }


        float lineSlope = (sumX * sumY - sumXY * n) / (sumX * sumX - sumX2 * n);
        float lineIntercept = (sumY - sumX * lineSlope) / n;
        Vector2d LineParams=new Vector2d(lineSlope,lineIntercept);

        float sq_err=0;
        for(int i=0;i<vec.size();i++)
            if(vis[i]){
                Vector2d tmp=vec.get(i);
                float tmpErr=LineParams.x*tmp.x+LineParams.y-tmp.y;
                sq_err+=tmpErr*tmpErr;
            }
        sq_err=(float)Math.sqrt(sq_err/n);

        for(int i=0;i<vis.length;i++)
            if(vis[i]){
                vec.get(i).rotate(seg_dir.x,-seg_dir.y);
                vec.get(i).add(center_point);
            }

        return sq_err;
    }

    /**
     * Unlike fitLine, this transforms and restores every point, flagged or not. It then clears the
     * vis flag of each flagged point whose residual exceeds both the RMS and a tenth of
     * line_length. The return value is the RMS from before any point is dropped.
     */
    public static float fitLineRejectOutliers(List<Vector2d> vec, boolean[] vis, Vector2d v1, Vector2d v2, float line_length){
        Vector2d center_point=Vector2d.get_center(v1,v2);
        Vector2d seg_dir=v2.subtract(center_point).normalizeVector();

        for(int i=0;i<vec.size();i++)
        {
            vec.get(i).subtractVoid(center_point);
            vec.get(i).rotate(seg_dir.x,seg_dir.y);
        }
        float sumX=0,sumY=0,sumXY=0,sumX2=0;
        int n=0;
        for(int i=0;i<vec.size();i++)
            if(vis[i]){
                n++;
                Vector2d tmp=vec.get(i);
                sumX+=tmp.x;
                sumY+=tmp.y;
                sumXY+=tmp.x*tmp.y;
                sumX2+=tmp.x*tmp.x;
            }


        float lineSlope = (sumX * sumY - sumXY * n) / (sumX * sumX - sumX2 * n);
        float lineIntercept = (sumY - sumX * lineSlope) / n;
        Vector2d LineParams=new Vector2d(lineSlope,lineIntercept);

        float sq_err=0;
        for(int i=0;i<vec.size();i++)
            if(vis[i]){
                Vector2d tmp=vec.get(i);
                float tmpErr=LineParams.x*tmp.x+LineParams.y-tmp.y;
                sq_err+=tmpErr*tmpErr;
            }
        sq_err=(float)Math.sqrt(sq_err/n);
        // drop points that lie too far from the fitted line
        for(int i=0;i<vec.size();i++)
            if(vis[i]){
                Vector2d tmp=vec.get(i);
                float tmpErr=Math.abs(LineParams.x*tmp.x+LineParams.y-tmp.y);
                // Example: with line_length 200 and an RMS of 5, a point 15 off the line stays
                // (under 20) and one 25 off is dropped. A point is only dropped when it exceeds
                // both limits.
                if(tmpErr>sq_err&& tmpErr>0.1*line_length)vis[i]=false;
            }

        for(int i=0;i<vis.length;i++){
            vec.get(i).rotate(seg_dir.x,-seg_dir.y);
            vec.get(i).add(center_point);
        }

        return sq_err;
    }

    /**
     * Fits the flagged points once, or twice when enable_iterative is set. After the first fit,
     * points beyond both the RMS and 0.1 * map_proportion are cleared in vis and the fit is redone
     * on the rest. Returns the RMS of the last fit made and fills line with the result.
     */
    public static float fitLineAndOutput(List<Vector2d> vec, boolean[] vis, Vector2d v1, Vector2d v2, LineParametric2D_F32 line, double map_proportion, boolean enable_iterative){
        Vector2d center_point=Vector2d.get_center(v1,v2);
        Vector2d seg_dir=v2.subtract(center_point).normalizeVector();

        for(int i=0;i<vec.size();i++)
            if(vis[i]){
                Vector2d cur=vec.get(i);
                cur.subtractVoid(center_point);
                cur.rotate(seg_dir.x,seg_dir.y);
            }

        Vector2d LineParams=new Vector2d();

        // Carries the RMS of the last pass out of the loop. The initial -1 is always overwritten,
        // because the loop body runs at least once.
        float prev_sq_err=-1.f;

        // second pass (if enabled) refits after dropping outliers
        for(int k=0;k<(enable_iterative?2:1);k++){
            float sumX=0,sumY=0,sumXY=0,sumX2=0;
            int n=0;
            for(int i=0;i<vec.size();i++)
                if(vis[i]){
                    n++;
                    Vector2d tmp=vec.get(i);
                    sumX+=tmp.x;
                    sumY+=tmp.y;
                    sumXY+=tmp.x*tmp.y;
                    sumX2+=tmp.x*tmp.x;
                }

            float lineSlope = (sumX * sumY - sumXY * n) / (sumX * sumX - sumX2 * n);
            float lineIntercept = (sumY - sumX * lineSlope) / n;

            LineParams.setV(lineSlope,lineIntercept);

            float sq_err=0;
            for(int i=0;i<vec.size();i++)
                if(vis[i]){
                    Vector2d tmp=vec.get(i);
                    float tmpErr=LineParams.x*tmp.x+LineParams.y-tmp.y;
                    sq_err+=tmpErr*tmpErr;
                }
            sq_err=(float)Math.sqrt(sq_err/n);

            prev_sq_err=sq_err;
            // Example: with enable_iterative set and only 2 flagged points, the loop stops after
            // one fit, so no point is rejected.
            if(k==1||!enable_iterative||n<3)break;


            for(int i=0;i<vec.size();i++)
                if(vis[i]){
                    Vector2d tmp=vec.get(i);
                    float tmpErr=Math.abs(LineParams.x*tmp.x+LineParams.y-tmp.y);
                    if(tmpErr>sq_err&& tmpErr>0.1*map_proportion){
                        vis[i]=false;
                        tmp.rotate(seg_dir.x,-seg_dir.y);
                        tmp.add(center_point);
                    }
                }
        }
        // Only points still flagged are moved back; points cleared in the outlier pass were moved
        // back when they were cleared.
        for(int i=0;i<vis.length;i++){
            if(vis[i]) {
                Vector2d cur = vec.get(i);
                cur.rotate(seg_dir.x, -seg_dir.y);
                cur.add(center_point);
            }
        }
        // two points on the fitted line, mapped back into the original frame
        Vector2d p1=new Vector2d(0,0*LineParams.x+LineParams.y);
        Vector2d p2=new Vector2d(100,100*LineParams.x+LineParams.y);
        p1.rotate(seg_dir.x,-seg_dir.y);
        p2.rotate(seg_dir.x,-seg_dir.y);
        p1.add(center_point);p2.add(center_point);
        // The direction is the unit vector from the fitted point at local x=0 to the one at x=100,
        // and the anchor is their midpoint, the fitted point at local x=50.
        Vector2d slope= p2.subtract(p1).normalizeVector();
        Vector2d Point=Vector2d.get_center(p1,p2);
        // The caller's line object is filled in place through its p and slope fields.
        line.p.set(Point.x,Point.y);
        line.slope.set(slope.x,slope.y);

        return prev_sq_err;
    }
}
