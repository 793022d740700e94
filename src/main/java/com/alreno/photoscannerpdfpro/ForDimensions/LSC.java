package com.alreno.photoscannerpdfpro.ForDimensions;

/**
 * Local coordinate system given by an origin and two axes in global coordinates.
 */
public class LSC {
    public Vector2d origin = new Vector2d();
    public Vector2d xAxis = new Vector2d();
    public Vector2d yAxis = new Vector2d();
    /**
     * Origin expressed in local axes; must be refreshed with findoriginToLSC after origin or axes
     * change, or pointToLocalSC results shift.
     */
    private Vector2d originToLocalSC = new Vector2d();

    public void findoriginToLSC() {
        this.originToLocalSC.setV(this.vectorToLocalSC(this.origin));
    }

    /**
     * Local conversions use dot products, so axes must be unit length (and perpendicular) for
     * local results to be true coordinates.
     */
    public void normalize() {
        this.xAxis.normalize();
        this.yAxis.normalize();
    }

    /** scales ds by xWidth and yHeight and converts it to Global space coordinates
     *
     * @param ds -- input point
     * @param result -- point in global coords
     * @param xWidth -- x scale
     * @param yHeight -- y scale
     */
    public void pointConversionFromGlobalToLocal(Vector2d ds, Vector2d result, float xWidth, float yHeight) {
        // Scales the local input first, then maps to global; the name reads reversed relative to
        // what it does.
        this.pointToGlobalSC(ds.multiplyScalarRet(xWidth, yHeight), result);
    }

    /** converts ds to Local space coordinates and scales the result by xWidth and yHeight
     *
     * @param ds -- input point
     * @param result -- scaled point in local coords
     * @param xWidth -- x scale
     * @param yHeight -- y scale
     */
    public void pointConversionFromLocalToGlobal(Vector2d ds, Vector2d result, float xWidth, float yHeight) {
        // Maps to local first, then scales the local result.
        this.pointToLocalSC(ds, result);
        result.multiplyScalar(xWidth, yHeight);
    }

    /** point to local space coordinates to Global space coordinates return
     *
     * @param x -- x coord
     * @param y -- y coord
     * @return new Vector2d
     */
    public Vector2d pointToGlobalSC(float x, float y) {
        return this.vectorToGlobalSC(x, y).addReturnVector2d(origin);
    }

    /** point to local space coordinates to Global space coordinates return
     *
     * @param p -- local point
     * @return new Vector2d
     */
    public Vector2d pointToGlobalSC(Vector2d p) {
        return this.vectorToGlobalSC(p).addReturnVector2d(origin);
    }

    /** point to local space coordinates to Global space coordinates void. result in result param
     *
     * @param p -- local point
     * @param result -- global point
     */
    public void pointToGlobalSC(Vector2d p, Vector2d result) {
        // The temporary vector is copied into result, so result may be the same object as p.
        result.setV(this.vectorToGlobalSC(p).addReturnVector2d(origin));
    }

    /** global point to Local space coordinates return
     *
     * @param x -- x coord
     * @param y -- y coord
     * @return new Vector2d - local point
     */
    public Vector2d pointToLocalSC(float x, float y) {
        return this.vectorToLocalSC(x, y).subtract(this.originToLocalSC);
    }

    /** global point to Local space coordinates return
     *
     * @param p -- input global point
     * @return new Vector2d - local point
     */
    public Vector2d pointToLocalSC(Vector2d p) {
        return this.vectorToLocalSC(p).subtract(this.originToLocalSC);
    }

    /** global point to Local space coordinates void. result in result param
     *
     * @param p -- input global point
     * @param result -- local point
     */
    public void pointToLocalSC(Vector2d p, Vector2d result) {
        result.setV(this.vectorToLocalSC(p).subtract(this.originToLocalSC));
    }

    /**
     * Copies values, not references, so later changes to lsc2 do not affect this one.
     */
    public void setCopyLocalSC(LSC lsc2) {
        this.origin.setV(lsc2.origin);
        this.xAxis.setV(lsc2.xAxis);
        this.yAxis.setV(lsc2.yAxis);
        this.originToLocalSC.setV(lsc2.originToLocalSC);
    }

    /** converted vector to Global space coordinates return
     *
     * @param vx -- vector x coord
     * @param vy -- vector y coord
     * @return new Vector2d
     */
    public Vector2d vectorToGlobalSC(float vx, float vy) {
        // Local to global: x times xAxis plus y times yAxis, e.g. axes (0,1),(-1,0) turn (1,0)
        // into (0,1).
        Vector2d vGlobal = new Vector2d(
                this.xAxis.x*vx+this.yAxis.x*vy,
                this.xAxis.y*vx+this.yAxis.y*vy
        );
        return vGlobal;
    }

    /** converted vector to Global space coordinates return
     *
     * @param v -- local vector
     * @return new Vector2d in global coords
     */
    public Vector2d vectorToGlobalSC(Vector2d v) {
        Vector2d vGlobal = new Vector2d(
                this.xAxis.x*v.x+this.yAxis.x*v.y,
                this.xAxis.y*v.x+this.yAxis.y*v.y
        );
        return vGlobal;
    }

    /** converted vector to Global space coordinates void. result in result param
     *
     * @param v -- local vector
     * @param result -- result in global coordinates
     */
    public void vectorToGlobalSC(Vector2d v,  Vector2d result) {
        result.setV(
                this.xAxis.x*v.x+this.yAxis.x*v.y,
                this.xAxis.y*v.x+this.yAxis.y*v.y
        );
    }

    /** converted vector xy to Local space coordinates return
     *
     * @param x -- vector x coord
     * @param y -- vector y coord
     * @return new Vector2d in local coords
     */
    public Vector2d vectorToLocalSC(float x, float y) {
        // Global to local by projecting on each axis; this inverts vectorToGlobalSC only for
        // orthonormal axes.
        Vector2d vLocal = new Vector2d(
                this.xAxis.scalarMultiplie(x, y),
                this.yAxis.scalarMultiplie(x, y)
        );
        return vLocal;
    }

    /** converted vector to Local space coordinates return
     *
     * @param v -- vector in global coords
     * @return new Vector2d in local coords
     */
    public Vector2d vectorToLocalSC(Vector2d v) {
        Vector2d vLocal = new Vector2d(
                this.xAxis.scalarMultiplie(v),
                this.yAxis.scalarMultiplie(v)
        );
        return vLocal;
    }

    /** converted vector to Local space coordinates void. result in result param
     *
     * @param v -- vector in global coords
     * @param result -- result in local coords
     */
    public void vectorToLocalSC(Vector2d v,  Vector2d result) {
        result.setV(
                this.xAxis.scalarMultiplie(v),
                this.yAxis.scalarMultiplie(v)
        );
    }

    /**
     * Corners are changed in place to (corner - cornerFirst) * mult + cornerTranslate;
     * cornerFirst and cornerTranslate must not be elements of corners or they shift mid-loop.
     */
    public static void scaleContourToNewView(float multX, float multY, Vector2d cornerFirst, Vector2d cornerTranslate, Vector2d[] corners) {
        for (Vector2d corner : corners) {
            corner.subtractVoid(cornerFirst);
            corner.multiplyScalar(multX, multY);
            corner.add(cornerTranslate);
        }
    }
}
