package com.alreno.arplanlite.util;

/**
 * Класс математических методов сглаживания линейной функции.
 */
public class Easing {

    /**
     * Сглаживание в конце интервала.
     * @param unit_progress - текущее значение аргумента на отрезке [0,1]
     * @return - результат
     */
    public static float easeOut(float unit_progress) {
        // Maps 0 to 0 and 1 to 1, and 0.5 gives about 0.839. Inputs outside [0,2] give NaN.
        return (float) (1.0 - (Math.asin(Math.pow( Math.abs(unit_progress - 1f),2.0))/(Math.PI/2)));
    }

}
