package com.alreno.arplanlite.util;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;

/**
 * Класс поворота точек на плоскости
 */
public class PointRotation {

    /**
     * Поворот точки против часовой стрелки
     * @param center - точка вокруг которой будет происходить поворот
     * @param point - точка которая будет повернута
     * @param angle - угол поворота в радиан
     * @return повернутая точка
     */
    public static Vector2f_custom rotatePointCcw(Vector2f_custom center, Vector2f_custom point, float angle){
        // s holds the cosine and c the sine.
        float s = (float) Math.cos(angle);// Косинус угла
        float c = (float) Math.sin(angle);// Синус угла
        Vector2f_custom v = point.sub(center);
        // This is the standard rotation for y-up axes: (1,0) about the origin by π/2 gives (0,1).
        // With screen y pointing down, it turns the other way on screen.
        return new Vector2f_custom(v.x * s - v.y * c + center.x, v.x * c + v.y * s + center.y );
    }

    /**
     * Поворот точки по часовой стрелки
     * @param center - точка вокруг которой будет происходить поворот
     * @param point - точка которая будет повернута
     * @param angle - угол поворота в радиан
     * @return повернутая точка
     */
    public static Vector2f_custom rotatePointCw(Vector2f_custom center, Vector2f_custom point, float angle){
        float s = (float) Math.cos(angle);// Косинус угла
        float c = (float) Math.sin(angle);// Синус угла
        Vector2f_custom v = point.sub(center);
        // This is the inverse of rotatePointCcw: (1,0) by π/2 gives (0,-1).
        return new Vector2f_custom(v.x * s + v.y * c + center.x, -v.x * c + v.y * s + center.y);
    }
}
