package com.google.ar.core;

import com.alreno.arplanlite.realtime.ForRuler.model.RoomRuler.Wall;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;

/**
 * Контейнер для элемента отрисовки. Содержит информацию об координатах точки элемента отрисовки,
 * об ориентации его плоскости и о ссылке на стену, на которой был объект отрисовки установлен
 */
public class CustomHitResult {

    public static int null_color = 0xFF000000; // null-значение цвета
    public Pose plane_pose, pose; // плоскость, на которой расположен элемент отрисовки + позиция и ориентация элемента отрисовки
    public Wall selected_wall; // ссылка на стену
    private boolean _vertical_plane; // показатель того, что плоскость вертикальная

    public CustomHitResult(Pose pose, Pose plane_pose, Wall selected_wall, boolean vertical){
        this.plane_pose = plane_pose;
        this.pose = pose;
        this.selected_wall = selected_wall;

        // A non-null plane_pose decides verticality from its own orientation; the vertical
        // argument is used only when plane_pose is null.
        _vertical_plane = (plane_pose != null) ? RulerOverlay.isVertical(plane_pose) : vertical;
    }

    public boolean is_vertical_plane(){
        return _vertical_plane;
    }
}
