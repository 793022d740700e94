/*
 * Double-precision counterpart of Vector2d, with the same split between in-place and returning
 * operations and the same 1-unit slack in its corner-style comparisons. A constructor and a
 * subtract overload accept Vector2d, whose float fields widen to double without loss. Unlike
 * Vector2d, it does not implement Serializable.
 */
package com.alreno.photoscannerpdfpro.ForDimensions;

public class Vector2d_Double {
    public double x;
    public double y;

    public Vector2d_Double(){

    }
    public Vector2d_Double(double x, double y){
        this.x=x;
        this.y=y;
    }

    /**
     * Float arguments widen exactly to double, unlike Vector2d's double constructor, which
     * narrows.
     */
    public Vector2d_Double(float x, float y){this.x=x;this.y=y;}

    public Vector2d_Double (Vector2d v){
        x=v.x; y=v.y;
    }

    public Vector2d_Double(Vector2d_Double vec) {x=vec.x;y=vec.y;}

    public void add(Vector2d_Double vec1){
        x+=vec1.x; y+=vec1.y;
    }


    public Vector2d_Double addReturnVector2d_Double(Vector2d_Double vec1) {
        return new Vector2d_Double(x + vec1.x, y + vec1.y);
    }
    public Vector2d_Double addReturnVector2d_Double(double i, double j) {
        return new Vector2d_Double(x + i, y + j);
    }
    public void multiplyScalar(double scal){
        x = x*scal;
        y = y*scal;
    }
    public double scalarMultiplie(Vector2d_Double v1) {
        return x * v1.x + y * v1.y;
    }

    public Vector2d_Double subtract(Vector2d_Double v){
        return new Vector2d_Double(x-v.x, y-v.y);
    }

    /**
     * Lets a float Vector2d be subtracted directly while the result keeps double precision.
     */
    public Vector2d_Double subtract(Vector2d v){
        return new Vector2d_Double(x-v.x, y-v.y);
    }


    public double Norm(){return Math.sqrt(x*x+y*y);}

    public double NormModule(){return Math.abs(x)+Math.abs(y);}

    /**
     * A zero vector gives dist 0 and leaves both components NaN.
     */
    public void normalize(){
        double dist = Math.sqrt(x*x+y*y);
        x/=dist;
        y/=dist;
    }


    /**
     * Returns the length before normalising: (3,4) becomes (0.6,0.8) and the call returns 5.
     */
    public double normalizeAndRetLength(){
        double dist = Math.sqrt(x*x+y*y);
        x/=dist;
        y/=dist;
        return dist;
    }

    public void add(double i, double j)
    {
        x += i;
        y += j;
    }

    public Vector2d_Double subtract(double i, double j)
    {
        return new Vector2d_Double(x - i, y - j);
    }
    public double NormSqr(){
        return (x*x+y*y);
    }


    public double scalarMultiplie(double x1, double y1)
    {
        return x * x1 + y * y1;
    }



    /**
     * z component of the 2D cross product: (1,0) with (0,1) gives 1, and the reverse order gives
     * -1.
     */
    public double cross(Vector2d_Double to_p2d){
        return this.x * to_p2d.y - to_p2d.x * this.y;
    }


    /**
     * Linear interpolation from this toward to_v2, stored into output_v2. Both coordinates are
     * computed before setV assigns them, so output_v2 may be this or to_v2.
     */
    public void ratioPoint(Vector2d_Double to_v2, double ratio, Vector2d_Double output_v2){
        output_v2.setV( x + (to_v2.x - x)*ratio,
                y + (to_v2.y - y)*ratio );
    }
    public void setV(double ix, double iy){
        x=ix;y=iy;
    }

    public void setV(Vector2d_Double v_new)
    {
        x=v_new.x;y=v_new.y;
    }
    public Vector2d_Double multiplyScalarRet(double scal){
        return new Vector2d_Double(x*scal, y*scal);
    }


    public Vector2d_Double normalizeVector(){
        double dist = Math.sqrt(x*x+y*y);
        return new Vector2d_Double(x/dist, y/dist);
    }
    /**
     * The parameters shadow the fields, so this. is needed to scale the fields by the per-axis
     * factors rather than the arguments.
     */
    public void multiplyScalar(double x, double y) {
        this.x *= x;
        this.y *= y;
    }

    /**
     * y=0 gives Infinity, or NaN when x is 0 as well.
     */
    public double getTan(){
        return Math.abs(x/y);
    }

    public void divideScalar(double a){
        x=x/a;y=y/a;
    }

    public Vector2d_Double divideScalarRetVec(double scal){return new Vector2d_Double(x/scal,y/scal);}


    /**
     * One unit of slack per axis; the three-argument forms require the test to hold against each
     * of v2, v3 and v4.
     */
    public boolean LessX_LessY(Vector2d_Double v2){
        return (x<=v2.x+1 && y<=v2.y+1);
    }
    public boolean LessX_LessY(Vector2d_Double v2, Vector2d_Double v3, Vector2d_Double v4){
        return (LessX_LessY(v2) && LessX_LessY(v3) && LessX_LessY(v4));
    }

    public boolean MoreX_LessY(Vector2d_Double v2){
        return (x>=v2.x-1 && y<=v2.y+1);
    }
    public boolean MoreX_LessY(Vector2d_Double v2, Vector2d_Double v3, Vector2d_Double v4){
        return (MoreX_LessY(v2) && MoreX_LessY(v3) && MoreX_LessY(v4));
    }


    public boolean MoreX_MoreY(Vector2d_Double v2){
        return (x>=v2.x-1 && y>=v2.y-1);
    }
    public boolean MoreX_MoreY(Vector2d_Double v2, Vector2d_Double v3, Vector2d_Double v4){
        return (MoreX_MoreY(v2) && MoreX_MoreY(v3) && MoreX_MoreY(v4));
    }


    /**
     * Despite the name order, this tests x at most v2.x+1 and y at least v2.y-1.
     */
    public boolean MoreY_LessX(Vector2d_Double v2){
        return (x<=v2.x+1 && y>=v2.y-1);
    }
    public boolean MoreY_LessX(Vector2d_Double v2, Vector2d_Double v3, Vector2d_Double v4){
        return (MoreY_LessX(v2) && MoreY_LessX(v3) && MoreY_LessX(v4));
    }


    public void subtractVoid(Vector2d_Double v){
        x=x-v.x; y=y-v.y;
    }

}
