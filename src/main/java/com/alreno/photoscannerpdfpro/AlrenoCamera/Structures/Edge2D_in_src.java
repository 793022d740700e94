package com.alreno.photoscannerpdfpro.AlrenoCamera.Structures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.contours.BoolArrayUtils;
import com.alreno.photoscannerpdfpro.AlrenoCamera.contours.SegmentFilter;
import com.alreno.photoscannerpdfpro.AlrenoCamera.contours.PointFilter;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.PointClassifier;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.LineIntersector;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection2.LineFitter;

import georegression.struct.line.LineParametric2D_F32;
import georegression.struct.point.Point2D_F32;
import georegression.struct.point.Vector2D_F32;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;

/**
 * Represents a quadrilateral edge on the image, described by
 *  a parametric line (_line)
 *  start and end points (startPoint, endPoint)
 *  a set of nodes sampled along the edge, each with quality flags
 * Provides methods for:
 *  Mapping edges to screen or image space
 *  Sampling nodes along the edge
 *  Evaluating node quality using PointClassifier
 *  Fitting lines using LineFitter
 *  Filtering corners and segments of the edge
 *  Merging edges if conditions are satisfied
 *  Optional visualization (draw lines, nodes)
 */
public class Edge2D_in_src {
    /**
     * Nodes per full frame width; density is this divided by _widthTo, so an edge as long as the
     * frame width gets 50 nodes.
     */
    private static final int
            ordinaryCountOfEdgePoints = 50;
    private int countOfgoodPoints;
    private int countOfEdgePoints;
    private float dl;

    /**
     * Shared by every instance: each constructor and migrateFromLQ_ToHQmat overwrite them, so the
     * last edge built or migrated sets the frame size used by all.
     */
    static int _widthFrom, _heightFrom,
            _widthTo, _heightTo;
    public LineParametric2D_F32 _line;
    private float length, density_points;
    private sub_edge sub_edge;
    public float quality;  ///<  на данный момент = кол-во хороших нодов
    /**
     * Frame sides are shared static lines, rebuilt by initScreenLines from _widthTo and _heightTo;
     * they only match an edge's frame while those sizes are unchanged.
     */
    static LineParametric2D_F32
            leftSide = new LineParametric2D_F32(),
            rightSide = new LineParametric2D_F32(),
            upSide = new LineParametric2D_F32(),
            downSide = new LineParametric2D_F32();

    //параметры отрисовки
    static Paint
            paintGoodNodes = new Paint(),
            paintBadNodes = new Paint(),
            linePaint = new Paint(),
            correctedLinePaint = new Paint();

    private Vector2d startPoint = new Vector2d();  ///< начальная точка для отслеживания
    private Vector2d endPoint = new Vector2d();  ///< конечная точка для отслеживания
    public Vector2d[] nodes = null; ///< массив наших точек на кривые границы
    private boolean[] isGoods = null; // если ли на данной точке граничный градиент
    private double[] sobel_values = null; // значения собель для каждой ноды
    public boolean bad_line = false;
    private LineParametric2D_F32 corrected_line;

    Vector2d _norm;

    static{
        //цвета для рисования
        paintGoodNodes.setStrokeWidth(7);
        paintGoodNodes.setColor(Color.YELLOW);
        paintGoodNodes.setAlpha(125);
        paintGoodNodes.setAntiAlias(true);
        paintBadNodes.setStrokeWidth(7);
        paintBadNodes.setColor(Color.CYAN);
        paintBadNodes.setAlpha(125);
        paintBadNodes.setAntiAlias(true);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);
        linePaint.setAlpha(125);
        correctedLinePaint.setStrokeWidth(4);
        correctedLinePaint.setColor(Color.GREEN);
        correctedLinePaint.setAntiAlias(true);
        correctedLinePaint.setAlpha(125);
    }

    /**
     * Constructor for screen-space edge
     * Scaling edge position from the source size to the target size
     * Initializing screen boundaries
     */
    public Edge2D_in_src(LineParametric2D_F32 line, int widthFrom, int heightFrom, int widthTo, int heightTo){
        // The slope is normalized before _norm is built, so the normal is a unit vector too.
        line.slope.normalize();

        // находим новую подвинутую точку линии
        Point2D_F32 oldP = line.getP();
        // Only the anchor point is scaled per axis, while the direction is kept; with unequal k1
        // and k2 the line's angle is not rescaled.
        float
                k1 = ( widthTo / ((float) widthFrom) ),
                k2 = ( heightTo / ((float) heightFrom) );
        Point2D_F32 newP = new Point2D_F32(
                oldP.x * k1,
                oldP.y * k2
        );
        line.setP(newP);

        _widthFrom      = widthFrom;
        _heightFrom     = heightFrom;
        _widthTo        = widthTo;
        _heightTo       = heightTo;
        // For example, with _widthTo 1000 the density is 0.05 nodes per pixel, so a 400 pixel edge
        // gets 20 nodes and dl = 400 / 21.
        density_points  = ordinaryCountOfEdgePoints / ((float) _widthTo );

        _line = line;
        _norm = new Vector2d(-_line.slope.y, _line.slope.x);
        initScreenLines();
        // The two points are where the line crosses the frame; if it does not cross it, they keep
        // their previous values.
        searchStartAndEndPoints(_line, startPoint, endPoint);

        length = endPoint.distance(startPoint);
        countOfEdgePoints = (int)(density_points*length);
        // Dividing by count + 1 leaves the ends free: nodes sit at fractions 1/(n+1) up to
        // n/(n+1), never on the frame border itself.
        dl = length / (float)(countOfEdgePoints+1);
    }

    /**
     * Constructor for an edge with known start and end points
     */
    public Edge2D_in_src(LineParametric2D_F32 line ,Vector2d startPoint, Vector2d endPoint){
        // Uses the static _widthTo left by an earlier constructor; before any exists it is 0 and
        // the density becomes infinite.
        density_points = (float) ordinaryCountOfEdgePoints /_widthTo;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        _line = line;
        _norm = new Vector2d(-_line.slope.y, _line.slope.x);
        length = this.endPoint.distance(this.startPoint);
        countOfEdgePoints = (int)(density_points*length);
        dl = length / (float)(countOfEdgePoints+1);
    }

    /**
    Проверка граней на пригодность из-за содержания хороших нодов
    @param min_good_nodes int
    @return boolean true если грань бракованная(мало хороших нодов)
    */
    private boolean check (int min_good_nodes){
        // Sets bad_line as a side effect; returns true when the edge should stop being processed.
        countOfgoodPoints = BoolArrayUtils.countTrue(isGoods);
        if (countOfgoodPoints < min_good_nodes) {
            setBadLine();
            return true;
        }
        return false;
    }

    /**
     * Проверка точки на границы кадра
     * @param point Vector2d
     * @return true (false) если точка внутри (вне) кадра
     */
    private boolean checkPoint(Vector2d point){
        // A 0.1 pixel tolerance keeps intersections that land exactly on the border after
        // rounding.
        if (point.x<-0.1f)
            return false;
        if (point.x > _widthTo +0.1f)
            return false;
        if (point.y<-0.1f)
            return false;
        if (point.y > _heightTo +0.1f)
            return false;
        return true;
    }

    /**
     * check is it border line or not
     * @return true if both a and b lie on the same side of the frame
     */
    private boolean check_border_line (Vector2d a, Vector2d b) {
        if (is_coincide_with_line (a, leftSide) && is_coincide_with_line (b, leftSide))
            return true;
        if (is_coincide_with_line (a, rightSide) && is_coincide_with_line (b, rightSide))
            return true;
        if (is_coincide_with_line (a, upSide) && is_coincide_with_line (b, upSide))
            return true;
        if (is_coincide_with_line (a, downSide) && is_coincide_with_line (b, downSide))
            return true;
        return false;
    }

    /**
     * @param ends List with tuple (start index of border edge, end index of border edge)
     * @return true if a long enough segment fits the line well
     */
    private boolean check_edges_stat_char (List<Vector2d> ends){
        for (int i = 0; i < ends.size() ; i++) {
            float err = LineFitter.fitLineInRange(Arrays.asList(nodes), isGoods, (int) ends.get(i).x, (int) ends.get(i).y, startPoint, endPoint);
            // Each range is stored as a vector with x as start index and y as end index; it counts
            // only if it spans more than 3 nodes and fits within window/6.
            if ((ends.get(i).y - ends.get(i).x) > (float)3 && err < PointClassifier.window / 6.0f)
                return true;
        }
        return false;
    }

    /**
     * Расчет нодов края, определение хороших нодов.
     * @param step int
     */
    private void createScreenNodes (int step){
        //создание нодов и запись хороших точек
        nodes = new Vector2d[countOfEdgePoints];
        isGoods = new boolean[countOfEdgePoints];
        sobel_values = new double[countOfEdgePoints];
        // Nodes are spread evenly between the end points and never placed at the ends themselves.
        final float df = 1.0f / (countOfEdgePoints + 1);
        float dt = df;
        final int n = nodes.length;
        for (int k = 0; k< n ; k++, dt+=df) {
            nodes[k] = startPoint.ratioPoint(endPoint, dt);
            // Marks every (100/step)-th node as good; with step 10 that is every 10th node,
            // starting at index 0. step must be at most 100, otherwise 100/step is 0 and the
            // modulo throws.
            isGoods[k] = ((k % (100/step)) == 0);
            sobel_values[k] = (isGoods[k] ? 0 : 0);
        }
    }

    /**
     * @return координаты центра линии
     */
    private Vector2d getCenter (){
        return  startPoint.ratioPoint(endPoint, 0.5f);
    }

    /**
     * Проверка точки на принадлежность линии
     * @param p Vector2d
     * @param line LineParametric2D_F32
     * @return true (false) если точка принадлежит (не принадлежит) линии
     */
    private boolean is_coincide_with_line (Vector2d p, LineParametric2D_F32 line)
    {
        // A point counts as on the line when its direction from line.p is parallel to the slope
        // within 0.0001; a point equal to line.p gives a zero-length vector here.
        Vector2d pl = p.subtract(line.p.x, line.p.y).normalizeVector();
        double a = pl.scalarMultiplie(line.slope.x, line.slope.y);
        return Math.abs(Math.abs(a)-1)<0.0001;
    }

    /**
     * @return List of four screen edges
     */
    public static List<Edge2D_in_src> get_screen_edges(){
        List<Edge2D_in_src> list = new ArrayList<>();

        // Built with the end-point constructor, so they use the shared sides and frame size from
        // the last edge constructed.
        Edge2D_in_src
                l = new Edge2D_in_src(leftSide, new Vector2d(0, 0), new Vector2d(0, _heightTo)),
                r = new Edge2D_in_src(rightSide, new Vector2d(_widthTo, 0), new Vector2d(_widthTo, _heightTo)),
                u = new Edge2D_in_src(upSide, new Vector2d(0, 0), new Vector2d(_widthTo , 0)),
                b = new Edge2D_in_src(downSide, new Vector2d(0, _heightTo), new Vector2d(_widthTo, _heightTo));

        list.add(l);
        list.add(r);
        list.add(u);
        list.add(b);

        for(Edge2D_in_src e : list){
            e.createScreenNodes(10);
            e.update_count_of_good_points();
            // Frame edges get quality equal to their good-node count, not a classified score.
            e.quality = e.countOfgoodPoints;
        }
        return list;
    }

    /**
     * Создание сторон границ для рисования
     */
    private void initScreenLines (){
        leftSide.p.set(0, 0);
        leftSide.slope.set(0, 1);

        // Sides run counterclockwise in image coordinates: left goes down, bottom goes right,
        // right goes up, top goes left.
        rightSide.p.set(_widthTo, _heightTo);
        rightSide.slope.set(0, -1);

        upSide.p.set(_widthTo, 0);
        upSide.slope.set(-1, 0);

        downSide.p.set(0, _heightTo);
        downSide.slope.set(1, 0);
    }

    /**
     * Проверка линий на коллинеарность и взаимное расположение
     * @param e1 Edge2D_in_src
     * @param e2 Edge2D_in_src
     * @return true (false) если линии коллинеарны (не коллинеарны) и расположены рядом
     */
    private static boolean isCoincide (Edge2D_in_src e1, Edge2D_in_src e2, boolean debug){
        if(debug)
        e1.log("e1 (isCoincide)");
        if(debug)
        e2.log("e2 (isCoincide)");

        // Zero for parallel or antiparallel lines, since the slopes are taken as unit vectors.
        float parall_crit = Math.abs(Math.abs(e1.getLine().slope.dot(e2.getLine().slope))-1);
        // Edges whose centers are closer than 1.2 times 1/22 of the shorter frame side count as
        // neighbours; e.g. 1.2 * 720 / 22 is about 39 pixels on a 720-high frame.
        float min_dist = Math.min(_widthTo, _heightTo) / (float)22;

        if(debug)
            AppData.logError(AppData.logTag,"parall_crit : " + parall_crit );
        if(debug)
            AppData.logError(AppData.logTag,"min_dist : " + min_dist );

        if(debug)
        AppData.logError(AppData.logTag, "d1 = " + e1.startPoint.distance(e2.startPoint));
        if(debug)
        AppData.logError(AppData.logTag, "d2 = " + e1.endPoint.distance(e2.endPoint));
        if(debug)
        AppData.logError(AppData.logTag, "d3 = " + e1.startPoint.distance(e2.endPoint));
        if(debug)
        AppData.logError(AppData.logTag, "d4 = " + e1.endPoint.distance(e2.startPoint));
        if(debug)
        AppData.logError(AppData.logTag, "d5 = " + e1.getCenter().distance(e2.getCenter()));

        float k = 1.2f;
        boolean res;
        // 0.015192247 equals 1 - cos(10 degrees), so the lines must lie within about 10 degrees of
        // each other.
        res =  ((parall_crit < 0.015192247f) && (e1.getCenter().distance(e2.getCenter()) < (k*min_dist)));
        return res;
    }

    /**
     * Выводит в лог координаты точек, образующих границу
     */
    private void log(String str){
        AppData.logError(AppData.logTag, "start " + str + " : " + startPoint.x + " , " + startPoint.y );
        AppData.logError(AppData.logTag, "end " + str + " : " + endPoint.x + " , " + endPoint.y );
    }

    /**
     * Слияние двух линий (одна кривая)
     * @param e1 Edge2D_in_src
     * @param e2 Edge2D_in_src
     */
    private static Edge2D_in_src merge(Edge2D_in_src e1, Edge2D_in_src e2){
        Vector2d s,e;
        float
                d1 = e1.startPoint.distance(e2.startPoint),
                d2 = e1.startPoint.distance(e2.endPoint);

        s = e1.startPoint.ratioPoint(d1<d2?e2.startPoint:e2.endPoint, 0.5f);
        e = e1.endPoint.ratioPoint(d1<d2?e2.endPoint:e2.startPoint, 0.5f);

        Vector2d slope = e.subtract(s);
        slope.normalize();

        LineParametric2D_F32 newLine = new LineParametric2D_F32();
        newLine.slope = new Vector2D_F32(slope.x, slope.y);
        newLine.p = new Point2D_F32(s.x, s.y);

        // The same size is passed as source and target so the new line is not rescaled; its end
        // points are computed again from the frame.
        return new Edge2D_in_src(newLine, _widthTo, _heightTo, _widthTo, _heightTo);

    }

    /**
     * Нахождение линий из заданной последовательности, расположенных на одной прямой
     * и подходящих друг к другу. Слияние таких линий в одну.
     * @param edges список линий, изменяется на месте
     */
    public static void mergeLines(List<Edge2D_in_src> edges){
        if(edges.size()< 2) return;

        // Edges already merged into initial are removed and j steps back, so merged edges are
        // never revisited; a merged edge can go on to absorb further candidates.
        for(int i = 0; i< edges.size(); i++){
            Edge2D_in_src initial = edges.get(i);
            if(initial.bad_line) continue;
            for(int j = i+1; j< edges.size(); j++) {
                Edge2D_in_src candidate = edges.get(j);
                if(candidate.bad_line) continue;

                //проверка коллинеарности найденной и текущей линии, если да, то слияние.
                if (isCoincide(initial, candidate, false)){
                    // The merged edge has no nodes, and its bad_line and quality start at their
                    // defaults.
                    initial = merge(initial, edges.remove(j));
                    j--;
                }
            }
            edges.set(i, initial);
        }
    }

    /**
     Алгоритм трэкинга в lower quality, а структуры конвертируются в high quality mat
     @param handleCurves int (не используется)
     @param classificationPointsSpecification Mat
     @param rawHighQualityBitmap Mat
     @param newMHS int
     */
    public void analyze(int handleCurves, Mat classificationPointsSpecification, Mat rawHighQualityBitmap, int newMHS){
        createNodes();

        // newMHS 1 classifies on the low-quality mat; any other value uses the raw high-quality
        // mat, though only 2 migrates.
        countOfgoodPoints = PointClassifier.classifyPoints(nodes, isGoods, sobel_values, _norm, newMHS == 1 ? classificationPointsSpecification : rawHighQualityBitmap, false);

        // если работает и в high quality mat
        if (newMHS == 2) {
            // The sizes of the mat the nodes were built in become the source size, so migration
            // scales the nodes from it to the target mat.
            _widthFrom = classificationPointsSpecification.cols();
            _heightFrom = classificationPointsSpecification.rows();
            migrateFromLQ_ToHQmat(rawHighQualityBitmap);
        }
        // The thresholds rise from 3 to 6 good nodes once a corrected line has been fitted.
        if (check(3)) return;

        // убираем углы
        PointFilter.pruneCorners(nodes, isGoods, dl);
        if (check(3)) return;

        SegmentFilter.filterSegments(nodes, isGoods, false);
        if (check(3)) return;

        // вносим скорректированную границу
        corrected_line = new LineParametric2D_F32();
        LineFitter.fitLineAndOutput(Arrays.asList(nodes), isGoods, startPoint, endPoint, corrected_line, PointClassifier.window, true);

        if (check(6)) return;

        List<Vector2d> ends = SegmentFilter.filterSegments(nodes, isGoods, false);
        if (check(6)) return;

        float e = LineFitter.fitLine(Arrays.asList(nodes), isGoods, startPoint, endPoint);
        // A poor overall fit is kept only if at least one long segment fits well on its own.
        if (e > PointClassifier.window / 6.0f) {
            if (!check_edges_stat_char (ends))
                setBadLine();
        }
    }

    /**
     * Создание nodes Edga
     */
    public void createNodes() {
        nodes = new Vector2d[countOfEdgePoints];
        isGoods = new boolean[countOfEdgePoints];
        sobel_values = new double[countOfEdgePoints];
        final float df = 1.0f / (countOfEdgePoints + 1);
        float dt = df;
        final int n = nodes.length;
        for (int k = 0; k < n; k++, dt += df) {
            nodes[k] = startPoint.ratioPoint(endPoint, dt);
        }
    }

    /**
     Задаёт под-границу у данной линии
     @param s Vector2d
     @param e Vector2d
     @param specification Mat
     */
    public void create_sub_edge (Vector2d s, Vector2d e, Mat specification) {
        // Edges lying on a frame side never receive a sub-edge.
        if (check_border_line (s, e)) return;

        // Once a sub-edge exists, later calls only reclassify all nodes and never move its range.
        if(sub_edge != null){
            countOfgoodPoints = PointClassifier.classifyPoints(nodes, isGoods, sobel_values, _norm, specification, false);
            if (countOfgoodPoints < 3)
                setBadLine();
            return;
        }

        //перевод начальной и конечной точки под-границы к id ноды
        int id_st = (int)(s.subtract(startPoint).length()/dl);
        int id_end = (int)(e.subtract(startPoint).length()/dl);

        if (id_st > id_end) {int dummy = id_st; id_st = id_end; id_end = dummy;}
        sub_edge = new sub_edge(id_st, id_end);

        // Only nodes inside the sub-edge are offered to the classifier as candidates.
        for (int i = 0; i< isGoods.length; i++)
            isGoods[i] = i >= id_st && i <= id_end;

        countOfgoodPoints = PointClassifier.classifyPoints(nodes, isGoods, sobel_values, _norm, specification, true);
    }

    /**
     Отрисовка хороших и плохих нодов
     @param canvas Canvas
     */
    public void drawNodes (Canvas canvas){
        for (int i = 0; i< nodes.length; i++) {
            canvas.drawCircle((float)nodes[i].x, (float)nodes[i].y, 5.0f, isGoods[i] ? paintGoodNodes : paintBadNodes);
        }
    }
    /**
     Отрисовка всех линий /и нумерация/
     @param canvas Canvas
     @param number_edge int
     */
    public void draw_line_data (Canvas canvas, int number_edge) {
        if(bad_line) return;

        // Scales from frame coordinates to canvas pixels separately on each axis.
        float
                k0 = canvas.getWidth()/(float)_widthTo,
                k1 = canvas.getHeight()/(float)_heightTo;

        canvas.drawLine((float)startPoint.x*k0, (float)startPoint.y*k1,
                (float)endPoint.x*k0, (float)endPoint.y*k1, linePaint);

        //номер линии
        Paint textPaint = new Paint(); textPaint.setColor(Color.RED); textPaint.setTextSize(40);
        canvas.drawText(""+number_edge, (float)getCenter().x*k0, (float)getCenter().y*k1, textPaint);

        // скорректированная граница
        Vector2d s = new Vector2d(), e = new Vector2d();
        // Drawn across the whole frame using the corrected line when one exists.
        searchStartAndEndPoints(getLine(), s, e);
        canvas.drawLine((float)s.x*k0, (float)s.y*k1,
                (float)e.x*k0, (float)e.y*k1, correctedLinePaint);

        float rad = (float)(Math.sqrt(canvas.getWidth() *canvas.getHeight())/180.0);
        rad = Math.max(rad, 4);
        float rad2 = Math.max(rad/2.0f, 2.0f);
        if (isGoods != null)
            for (int i = 0; i < isGoods.length; i++) {
                canvas.drawCircle((float)nodes[i].x*k0, (float)nodes[i].y*k1, isGoods[i] ? rad : rad2 , isGoods[i] ? paintGoodNodes : paintBadNodes);
            }
    }

    /**
     Сумма значений собеля хороших нодов между двумя точками
     @param s Vector2d
     @param e Vector2d
     @return double
     */
    public double getEdgeQuality (final Vector2d s, final Vector2d e) {
        // Same index mapping as in create_sub_edge; the end index is exclusive.
        int id_st = (int)(s.subtract(startPoint).length()/dl);
        int id_end = (int)(e.subtract(startPoint).length()/dl);

        if (id_st > id_end) {int dummy = id_st; id_st = id_end; id_end = dummy;}

        double sum = 0.0;
        // Indices past the arrays are skipped by the catch, so the sum only covers nodes that
        // exist.
        for (int i = id_st; i < id_end; i++)
            try{
                if (isGoods[i]) sum += sobel_values[i];
            } catch (IndexOutOfBoundsException ex) {}

        return  sum;
    }

    /**
     * @return скорректированная линия, если она есть, иначе исходная
     */
    public LineParametric2D_F32 getLine (){
        // The corrected line is only present after a fit in analyze or refinement_using_subedge.
        if(corrected_line != null) return corrected_line;
        else return _line;
    }

    /**
     Функция апдейт линии с помощью под-граней
     @return LineParametric2D_F32
     */
    public LineParametric2D_F32 refinement_using_subedge (){
        if (sub_edge == null) return  null;
        if (bad_line) return null;

        // Returns null whenever the edge has no sub-edge, is bad, or drops below 3 good nodes.
        PointFilter.pruneCorners(nodes, isGoods, dl);
        if (check(3)) return null;

        LineFitter.fitLineRejectOutliers(Arrays.asList(nodes), isGoods, startPoint, endPoint, PointClassifier.window);
        if (check(3)) return null;

        SegmentFilter.filterSegments(nodes, isGoods, true);
        if (check(3)) return null;

        if (corrected_line == null)
            corrected_line = new LineParametric2D_F32();
        LineFitter.fitLineAndOutput(Arrays.asList(nodes), isGoods, startPoint, endPoint, corrected_line,  PointClassifier.window, true);

        return corrected_line;
    }

    /**
     * Устанавливает линию как плохую и присваивает ей качество 0
     */
    private void setBadLine(){
        quality = 0;
        bad_line = true;
    }

    /**
     * Пересчитывает количество хороших нодов
     */
    private void update_count_of_good_points(){
        countOfgoodPoints = BoolArrayUtils.countTrue(isGoods);
    }

    /**
     * Сonverting the edge to HQ -> from LQ mat to HQ mat
     * @param HQ Mat
     */
    private void migrateFromLQ_ToHQmat(Mat HQ) {

        // Overwrites the shared static target size, which changes the frame used by every edge.
        _widthTo = HQ.cols();
        _heightTo = HQ.rows();

        // находим новую подвинутую точку линии
        float // выражаем коэффициенты масштабирования
                k1 = ((float) _widthTo / (float) _widthFrom),
                k2 = ((float) _heightTo / (float) _heightFrom);
        Point2D_F32 oldP = _line.getP();
        Point2D_F32 newP = new Point2D_F32(
                oldP.x * k1,
                oldP.y * k2
        );
        _line.setP(newP);

        initScreenLines();
        searchStartAndEndPoints(_line, startPoint, endPoint);

        length = endPoint.distance(startPoint);
        // Keeps the existing node count and uses it for the spacing instead of recomputing from
        // density.
        dl = length / (float)(nodes.length+1);

        // модификация для копии точкек границы, путём умножения на соответствующие коэффициенты
        for (Vector2d node : nodes)
            node.multiplyScalar(k1, k2);

        countOfgoodPoints = PointClassifier.classifyPoints(nodes, isGoods, sobel_values, _norm, HQ, true);
    }

    /**
     * Поиск точек пересечения линии с границами кадра: первая найденная - начало, последняя - конец
     */
    private void searchStartAndEndPoints (LineParametric2D_F32 line, Vector2d startPoint, Vector2d endPoint){
        // LineIntersector results are filtered through checkPoint, which here reads fields without
        // a null check.
        Vector2d[] intersectionPoints = new Vector2d[4];
        intersectionPoints[0] = LineIntersector.intersect(line, leftSide);
        intersectionPoints[1] = LineIntersector.intersect(line, rightSide);
        intersectionPoints[2] = LineIntersector.intersect(line, upSide);
        intersectionPoints[3] = LineIntersector.intersect(line, downSide);

        boolean isTakenStart = true;
        if(!checkPoint(intersectionPoints[0])) intersectionPoints[0] = null;
        if(!checkPoint(intersectionPoints[1])) intersectionPoints[1] = null;
        if(!checkPoint(intersectionPoints[2])) intersectionPoints[2] = null;
        if(!checkPoint(intersectionPoints[3])) intersectionPoints[3] = null;

        // The first valid intersection in the order left, right, top, bottom is the start and the
        // last is the end; a line through a corner can give two equal points.
        for(int i = 0; i< 4; i++) {
            if (intersectionPoints[i] != null) {
                if (isTakenStart) {
                    startPoint.setV(intersectionPoints[i]);
                    isTakenStart = false;
                } else endPoint.setV(intersectionPoints[i]);
            }
        }
    }

    /**
     Под-грань класс
     */
    class sub_edge {
        int id_start; //< id ноды стартовая нода
        int id_end; //< id ноды конечная нода
        public sub_edge (int id_start, int id_end) {
            this.id_start = id_start;
            this.id_end = id_end;
        }
    }

}
