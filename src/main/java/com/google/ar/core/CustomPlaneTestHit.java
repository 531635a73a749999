package com.google.ar.core;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Segment;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.util.ScreenRayCaster;

import javax.vecmath.Vector2f;

/**
 * Класс для установки на "плоскость", не определенную самим ARCore
 */
public class CustomPlaneTestHit {

    /**
     * Пересечение луча, выпущенного из точки экрана screen_point, с плоскостью pose_to_test
     * @param projection_matrix  матрица, используемая для построения луча
     * @param pose_to_test  плоскость, с которой ищется пересечение
     * @param screen_point  точка экрана, из которой выпускается луч
     * @param screen_width  ширина экрана
     * @param screen_height  высота экрана
     * @return  поза точки пересечения с ориентацией плоскости или null, если пересечения нет
     */
    public static Pose hitTest(float[] projection_matrix, Pose pose_to_test, Vector2f_custom screen_point, int screen_width, int screen_height) {

        // Конвертация начальных параметров (2D-координаты прикосновения, проекционная матрица)
        // ---> 3D-луч для выполнения математической проверки
        Segment ray = ScreenRayCaster.unprojectRay(screen_point, new Vector2f(screen_width, screen_height), projection_matrix);

        float epsilon = 0.01745F;

        // Луч почти параллелен плоскости - пересечения нет
        float[] plane_normal = pose_to_test.getYAxis();
        // Rejects rays nearly parallel to the plane. The same dot product is the divisor for t, so
        // this check also keeps t finite.
        if (Math.abs(ray.direction.dot(plane_normal)) < epsilon)
            return null;

        // Параметр луча в точке пересечения с плоскостью
        float t = (new Vector3f_custom(plane_normal).dot(pose_to_test.getTranslation())
                - ray.start.dot(plane_normal)) / ray.direction.dot(plane_normal);
        // Example: normal (0,1,0), plane at y = 0, ray start y = 1.5 and direction y = -0.5 give t
        // = (0 - 1.5) / -0.5 = 3. Negative t means the plane lies behind the ray start.
        if(t < 0)
            return null; // "Плоскость" находится позади начала луча

        // Точка пересечения
        Vector3f_custom hit_point = ray.start.plusVector(ray.direction.scaledCopy(t));

        // Изменяем начальные координаты "плоскости" с учетом полученных результатов
        return new Pose(hit_point.toArray(), pose_to_test.getRotationQuaternion());
    }

}
