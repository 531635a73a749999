package com.alreno.arplanlite.util;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;

import java.util.List;

/**
 * Класс геометрических рассчетов для полигонов плоскости
 */
public class PolygonMath {

    /**
     * Рассчет площади полигона на плоскости.
     * @param polygon - полигон.
     * @return - площадь.
     */
    public static float polygonArea(List<Vector2f_custom> polygon) {
        int i, n = polygon.size();
        float area = 0f;
        for (i = 0; i < n; i++)
            area += (polygon.get((i+1)%n).x-polygon.get(i).x) * (polygon.get((i+1)%n).y+polygon.get(i).y);
        area/=2.0f;
        return(area);
    }

}
