/*
 * Mutable two-component float vector that serves both as a point and as a direction in 2D
 * geometry. Most operations come in pairs: one form changes this instance in place, and the other
 * leaves it unchanged and returns a new Vector2d, so code sharing a reference sees changes only
 * from the in-place forms. Comparisons use fixed tolerances: 10 units in isEqually and 1 unit in
 * the corner-style checks. Conversion methods copy the coordinates into new georegression point
 * and vector objects.
 */
package com.alreno.photoscannerpdfpro.ForDimensions;

import georegression.struct.point.Point2D_F32;
import georegression.struct.point.Vector2D_F32;

import java.io.Serializable;

public class Vector2d implements Serializable {
    /**
     * Double inputs are narrowed to float, so precision beyond about seven significant digits is
     * lost.
     */
    public Vector2d(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }
    public float x;
    public float y;

    public Vector2d(){

    }
    public Vector2d(float x, float y){
        this.x=x;
        this.y=y;
    }

    public Vector2d (Vector2d v){
        x=v.x; y=v.y;
    }

    public void add(Vector2d vec1){
        x+=vec1.x; y+=vec1.y;
    }


    public Vector2d addReturnVector2d(Vector2d vec1) {
        return new Vector2d(x + vec1.x, y + vec1.y);
    }
    public void multiplyScalar(float scal){
        x = x*scal;
        y = y*scal;
    }
    public void multiplyScalar(float k_x, float k_y){
        x = x*k_x;
        y = y*k_y;
    }
    public float scalarMultiplie(Vector2d v1) {
        return x * v1.x + y * v1.y;
    }
    public float dot(Vector2d v1) {
        return x * v1.x + y * v1.y;
    }
    /**
     * Gives the same value as cross, the z component of the 2D cross product: (1,0) with (0,1)
     * gives 1, and the reverse order gives -1.
     */
    public float vectorMutliply(Vector2d v1){
        return x*v1.y - y*v1.x;
    }
    /**
     * Vectors count as equal when both axes differ by strictly less than 10 units: (0,0) against
     * (9.9,-9.9) is true, and against (10,0) it is false.
     */
    public boolean isEqually(Vector2d v){
        return ( Math.abs(x-v.x)<10&&Math.abs(y-v.y)<10);
    }
    public Vector2d subtract(Vector2d v){
        return new Vector2d(x-v.x, y-v.y);
    }
    public void subtractVoid(Vector2d v){
        x=x-v.x; y=y-v.y;
    }
    public float length(){
        return (float) Math.sqrt(x*x+y*y);
    }
    public float lengthSQR(Vector2d v){
        return (x-v.x)*(x-v.x)+(y-v.y)*(y-v.y);
    }
    public void divideScalar(float a){
        x=x/a;y=y/a;
    }

    public Vector2d divideScalarRetVec(float scal){return new Vector2d(x/scal,y/scal);}


    public float NormSqr(){
        return (x*x+y*y);
    }
    public float Norm(){return (float) Math.sqrt(x*x+y*y);}

    /**
     * Sum of the absolute components (Manhattan length), so (3,-4) gives 7.
     */
    public float NormModule(){return (float) (Math.abs(x)+Math.abs(y));}

    /**
     * A zero vector makes dist 0, so both components become NaN.
     */
    public void normalize(){
        float dist = (float) Math.sqrt(x*x+y*y);
        x/=dist;
        y/=dist;
    }

    /**
     * Dividing dist by module turns the two divisions below into scaling to length module: (3,4)
     * with module 10 gives dist 0.5 and the result (6,8). A zero vector yields NaN.
     */
    public void setModule(float module){
        float dist = (float) Math.sqrt(x*x+y*y);
        dist/=module;
        x/=dist;
        y/=dist;
    }


    public float normalizeAndRetLength(){
        float dist = (float) Math.sqrt(x*x+y*y);
        x/=dist;
        y/=dist;
        return dist;
    }

    public float sqrDistance(float X, float Y)
    {
        return (float)(pow2(x - X) + pow2(y - Y));
    }

    public float sqrDistance(Vector2d v1)
    {
        return (float)(pow2(x - v1.x) + pow2(y - v1.y));
    }
    public float distance(float X, float Y)
    {
        return (float)Math.sqrt((pow2(x - X) + pow2(y - Y)));
    }

    public float distance(Vector2d v1)
    {
        return (float)Math.sqrt((pow2(x - v1.x) + pow2(y - v1.y)));
    }

    private float pow2(float val)
    {
        return val * val;
    }

    public void offset(float i, float j)
    {
        x += i;
        y += j;
    }
    public Vector2d addReturnVector2d(float i, float j){return new Vector2d(x + i, y + j);}

    public void add(float i, float j)
    {
        x += i;
        y += j;
    }

    public Vector2d subtract(float i, float j)
    {
        return new Vector2d(x - i, y - j);
    }


    /**
     * Linear interpolation from this toward to_v2: ratio 0 gives this, 1 gives to_v2, and values
     * outside [0,1] extrapolate along the line. For example, (0,0) toward (10,20) at 0.25 gives
     * (2.5,5).
     */
    public Vector2d ratioPoint(Vector2d to_v2, float ratio){
        return new Vector2d(x + (to_v2.x - x)*ratio,
                y + (to_v2.y - y)*ratio );
    }

    /**
     * Writes into output_v2 instead of allocating, and output_v2 may be this or to_v2, because
     * both coordinates are computed before setV stores them.
     */
    public void ratioPoint(Vector2d to_v2, float ratio, Vector2d output_v2){
        output_v2.setV( x + (to_v2.x - x)*ratio,
                y + (to_v2.y - y)*ratio );
    }
    public void setV(float ix, float iy){
        x=ix;y=iy;
    }

    public void setV(Vector2d v_new){
        x=v_new.x;y=v_new.y;
    }

    public Vector2D_F32 convertToBoofcvVector(){
        return new Vector2D_F32(x, y);
    }
    public Point2D_F32 convertToBoofcvPoint(){
        return new Point2D_F32(x, y);
    }

    public Vector2d multiplyScalarRet(float scal){
        return new Vector2d(x*scal, y*scal);
    }
    public Vector2d multiplyScalarRet(float k_x, float k_y){
        return new Vector2d(x*k_x, y*k_y);
    }

    /**
     * Treats x and y as an interval's start and end and returns its span, which is negative when y
     * < x.
     */
    public float specifical_length(){
        return (y-x);
    }

    public static Vector2d get_center(Vector2d top_left, Vector2d top_right){
        return new Vector2d((top_left.x+top_right.x)*0.5f, (top_left.y+top_right.y)*0.5f);
    }

    public Vector2d normalizeVector(){
        float dist = (float) Math.sqrt(x*x+y*y);
        return new Vector2d(x/dist, y/dist);
    }
    /**
     * Both new coordinates are built from the old ones before setV stores them; with sin=0 and
     * cos=1, (1,0) becomes (0,-1).
     */
    public static void rotate(float sin, float cos, Vector2d vec){
        vec.setV(vec.x*sin + vec.y*cos, -vec.x*cos + vec.y*sin);
    }

    public double scalarMultiplie(double x1, double y1)
    {
        return x * x1 + y * y1;
    }

    public float scalarMultiplie(float x1, float y1)
    {
        return x * x1 + y * y1;
    }



    /**
     * tempX keeps the old x, because the new y must use the value x had before the first
     * assignment overwrote it.
     */
    public void rotate(float sin, float cos){
        float tempX = x;
        x = tempX*sin + y*cos;
        y = -tempX*cos + y*sin;
    }

    /**
     * True when the point falls outside a w by h grid. The int cast truncates, so with w=100,
     * x=99.7 counts as inside and 100.0 as outside.
     */
    public boolean checkPointPosition(int w, int h){
        return (x<0 || (int) x >=w || y<0 || (int) y>=h);
    }

    public static boolean checkPointPosition(int w, int h, float x, float y){
        return (x<0 || (int) x >=w || y<0 || (int) y>=h);
    }

    // true when the value lies outside the range [x, y]
    public boolean check_range(float start){
        return (start < x || start > y);
    }
    public Vector2d getNormVector(){
        return new Vector2d(-y, x);
    }
    /**
     * Returns a copy scaled to the given length, so (3,4) with length 10 gives (6,8); a zero
     * vector gives NaN.
     */
    public Vector2d normalizedByLengthVector(float length){
        float dist = (float) Math.sqrt(x*x+y*y);
        return new Vector2d(x*length/dist, length*y/dist);
    }
    /**
     * y=0 gives Infinity, or NaN when x is 0 as well.
     */
    public float getTan(){
        return Math.abs(x/y);
    }
    public float lengthSQR(float X, float Y){
        return (x-X)*(x-X)+(y-Y)*(y-Y);
    }

    public float cross(Vector2d to_p2d){
        return this.x * to_p2d.y - to_p2d.x * this.y;
    }

    /**
     * Each axis allows 1 unit of slack, so this=(10.5,3) passes against v2=(10,20). The
     * three-argument forms require the test to hold against each of v2, v3 and v4.
     */
    public boolean LessX_LessY(Vector2d v2){
        return (x<=v2.x+1 && y<=v2.y+1);
    }
    public boolean LessX_LessY(Vector2d v2, Vector2d v3, Vector2d v4){
        return (LessX_LessY(v2) && LessX_LessY(v3) && LessX_LessY(v4));
    }

    public boolean MoreX_LessY(Vector2d v2){
        return (x>=v2.x-1 && y<=v2.y+1);
    }
    public boolean MoreX_LessY(Vector2d v2, Vector2d v3, Vector2d v4){
        return (MoreX_LessY(v2) && MoreX_LessY(v3) && MoreX_LessY(v4));
    }


    public boolean MoreX_MoreY(Vector2d v2){
        return (x>=v2.x-1 && y>=v2.y-1);
    }
    public boolean MoreX_MoreY(Vector2d v2, Vector2d v3, Vector2d v4){
        return (MoreX_MoreY(v2) && MoreX_MoreY(v3) && MoreX_MoreY(v4));
    }


    /**
     * Despite the name order, this tests x at most v2.x+1 and y at least v2.y-1.
     */
    public boolean MoreY_LessX(Vector2d v2){
        return (x<=v2.x+1 && y>=v2.y-1);
    }
    public boolean MoreY_LessX(Vector2d v2, Vector2d v3, Vector2d v4){
        return (MoreY_LessX(v2) && MoreY_LessX(v3) && MoreY_LessX(v4));
    }

}
