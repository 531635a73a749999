package com.alreno.arplanlite.util;

import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Segment;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;

/**
 * Класс поиска точек пресечения
 */
public class Intersections {

    /**
     * Рассчет пересечения 2-ух прямых заданных точками.
     * @param p1 - первая точка первой прямой.
     * @param p2 - вторая точка первой прямой.
     * @param q1 - первая точка второй прямой.
     * @param q2 - вторая точка второй прямой.
     * @return вохвращает точку пресечения или null если прямые паралельны (угол меньше 1 градуса)
     */
    public static Vector2f_custom lineIntersection(Vector2f_custom p1, Vector2f_custom p2,
                                                    Vector2f_custom q1, Vector2f_custom q2){
        // l1p is the unit normal of line p, and l1p·x + l1c = 0 for every point x on that line.
        Vector2f_custom l1p = p1.sub(p2).get_normal_to_this().normalize_ret();
        float l1c = -l1p.dot(p1);
        Vector2f_custom l2p = q2.sub(q1).normalize_ret();
        // dot is the sine of the angle between the lines, and 0.017452406 is sin(1°).
        float dot = l1p.dot(l2p);
        if(Math.abs(dot)<0.017452406f) // |dot|<угол в 1 градус, поэтому угол между прямыми будет близок к 0/180
            return null;
        // Because l2p has unit length, s is the distance from q1 to the crossing along line q.
        float s = (-l1c - l1p.dot(q1)) / dot;
        return q1.add(l2p.scalar_mult_ret(s));
    }

    /**
     * Рассчет пересечения 2-ух прямых заданы двумя массивами точек.
     * @param segmentA - первая прямая, заданная двумя вершинами отрезка.
     * @param segmentB - вторая прямая, заданная двумя вершинами отрезка.
     * @return вохвращает точку пресечения (с сохранением ограничения на отрезок) или null.
     */
    public static Vector2f_custom segmentIntersection(Vector2f_custom[] segmentA, Vector2f_custom[] segmentB){
        // Each array needs at least two points, and only the first two are read.
        return segmentIntersectionChecked(segmentA[0], segmentA[1], segmentB[0], segmentB[1]);
    }

    /**
     * Рассчет проекции трсовой грани на плоскость разметки в трехмерном пространстве.
     * @param point - 2D точка, которую нужно спроектировать
     * @param ruler_left - 3D левая точка конца трсовой грани
     * @param ruler_right - 3D правая точка конца трсовой грани
     * @return пересечение
     */
    public static Vector3f_custom rayPlaneIntersection(Vector2f_custom point, Vector3f_custom ruler_left, Vector3f_custom ruler_right){
        if(point == null) return null;
        Segment seg = ScreenRayCaster.unprojectRay(point, new Vector2f_custom(RulerOverlay.screenWidth, RulerOverlay.screenHeight), RulerOverlay.viewProjectionMatrix);
        Vector3f_custom l1= seg.start.minusVector(ruler_left);
        Vector3f_custom l2= seg.start.minusVector(ruler_right);
        Vector3f_custom l1l2new = new Vector3f_custom();
        // This is the normal of the plane through the ray origin and both ruler ends. Crossing it
        // with seg.direction gives the normal of a plane that holds seg.direction and is
        // perpendicular to that plane.
        l1l2new.cross(l1, l2);
        l1l2new.normalize();
        l1l2new.cross(l1l2new, seg.direction);
        return linePlaneIntersection(l1l2new, seg.start, ruler_left, ruler_right);
    }

    /**
     * Рассчет проекции трсовой грани на плоскость разметки в трехмерном пространстве.
     * @param planeNormal - нормаль к вертикальной спроецированной на экран плоскости, которая
     *                   проходит через луч и вершины трсовой грани.
     * @param seg_start - 3D точка начала луча.
     * @param ruler_left - 3D левая точка конца трсовой грани
     * @param ruler_right - 3D правая точка конца трсовой грани
     * @return пересечение
     */
    public static Vector3f_custom linePlaneIntersection(Vector3f_custom planeNormal, Vector3f_custom seg_start, Vector3f_custom ruler_left, Vector3f_custom ruler_right){
        // The segment's end field holds the offset right minus left, so s = 0 is ruler_left and s
        // = 1 is ruler_right.
        Segment ruler_seg = new Segment(ruler_left, ruler_right.minusVector(ruler_left));
        if(Math.abs(ruler_seg.direction.normalizedCopy().dot(planeNormal))<0.01745f) // |dot|<угол в 1 градус, поэтому угол между прямыми будет близок к 0/180
            return null;
        float l2c = - planeNormal.dot(seg_start);
        float l1p = ruler_seg.start.dot(planeNormal);
        float dot = ruler_seg.direction.dot(planeNormal);
        float s = (-l2c - l1p) / dot;
        // A 1% margin past either ruler end still counts as a hit.
        if(s<-0.01f||s>1.01f) return null;
        return ruler_seg.start.plusVector(ruler_seg.direction.scaledCopy(s));
    }

    /**
     * Рассчет проверенного пересечения 2-х отрезков заданных точками.
     * @param a0 - первая точка первого отрезка.
     * @param a1 - вторая точка первого отезка.
     * @param b0 - первая точка второго отрезка.
     * @param b1 - вторая точка второго отезка.
     * @return возвращает точку пресечения на 2D плоскости экрана, если отрезок не получится
     * настроить под точку пересечения возвращается null.
     */
    public static Vector2f_custom segmentIntersectionChecked(Vector2f_custom a0, Vector2f_custom a1, Vector2f_custom b0, Vector2f_custom b1){
        Vector2f_custom l1len = a1.sub(a0);
        Vector2f_custom l1p = l1len.get_normal_to_this().normalize_ret();
        float l1c = -l1p.dot(a0);
        Vector2f_custom l2len = b1.sub(b0);
        // The angle test uses the unit direction, but s divides by the full-length one, so s runs
        // from 0 at b0 to 1 at b1.
        float dot = l1p.dot(l2len.normalize_ret());
        if(Math.abs(dot)<0.017452406f) // |dot|<угол в 1 градус, поэтому угол между прямыми будет близок к 0/180
            return null;
        float s = (-l1c - l1p.dot(b0)) / l1p.dot(l2len);

        if(s<0||s>1)
            return null;

        Vector2f_custom res = b0.add(l2len.scalar_mult_ret(s));
        Vector2f_custom offset = res.sub(a0);
        // These two checks keep the point on segment a: ahead of a0 and no farther from it than
        // a1.
        if(offset.dot(l1len)<0) //check if res is corresponds the l1 seg
            return null;
        if(offset.length()>l1len.length())
            return null;
        return res;
    }

}
