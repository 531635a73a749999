/*
 * Holds a measured room as a list of 2D contours, where the first contour is the floor outline and
 * the others of type WINDOW or DOOR are openings tied to a floor edge by seleted_edge_id, plus the
 * room's perimeter, height, areas and volume. transform_floor_plan_to_view rotates the first floor
 * edge onto the X axis, point-mirrors the plan, then scales and centres every contour into a view
 * and refreshes general_bounding_box. draw_floor_plan hands the top-down drawing to RoomRuler.
 * draw_walls_evolvent unrolls the walls into one perimeter-by-height strip and labels wall
 * lengths, the room height, and each opening's size and gaps. Private helpers can square off floor
 * corners within Contour2D.square_angle_tolerance, moving floor points and the openings on the
 * affected edges and rescaling their stored lengths to match.
 */
package com.alreno.arplanlite.plan;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.AreaRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RectangleRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RoomRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.util.Intersections;
import com.alreno.arplanlite.util.PointRotation;
import com.alreno.arplanlite.util.TextMeasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlanData {

    /**
     * Index 0 is treated as the floor outline, and each later entry as a contour placed on floor
     * edge seleted_edge_id, where edge e runs from floor point e to point e+1. Most methods call
     * get(0) without checking, so the list must be non-empty before they run.
     */
    public List<Contour2D> contours;
    /**
     * Layout is {minX, minY, maxX, maxY}, as built by calculate_general_floor_bounding_box;
     * transform_floor_plan_to_view reads it in that order.
     */
    public float[] general_bounding_box;
    /**
     * setData(List) fills every one of these with -1. draw_walls_evolvent divides by height and
     * lays out by perimeter, so it needs real positive values.
     */
    public float perimeter, volume, floor_area, side_area, height;
    public float windows_area;
    public float doors_area;

    public PlanData(){}

    /**
     * Deep copy: the box array is cloned and each contour is rebuilt through Contour2D's copy
     * constructor into a fresh list, so adding or removing contours here does not change the
     * source list. data.contours must be non-null or the loop throws NullPointerException.
     */
    public PlanData(PlanData data){
        general_bounding_box = data.general_bounding_box==null ? null : data.general_bounding_box.clone();
        volume = data.volume;
        floor_area = data.floor_area;
        side_area = data.side_area;
        height = data.height;
        perimeter = data.perimeter;
        windows_area = data.windows_area;
        doors_area = data.doors_area;
        contours = new ArrayList<>();
        for (Contour2D contour2D : data.contours)
            contours.add(new Contour2D(contour2D));
    }

    /**
     * Merges the per-contour boxes into one {minX, minY, maxX, maxY} box. If the merged box has
     * zero width or height, that axis is padded so later divisions by the range stay finite.
     */
    private float[] calculate_general_floor_bounding_box(List<Contour2D> contours){
        // Starts from inverted extremes so the first contour sets all four values.
        float[] bounding_box = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Contour2D contour2D : contours){
            if(bounding_box[0] > contour2D.bounding_box[0]) bounding_box[0] = contour2D.bounding_box[0];
            if(bounding_box[1] > contour2D.bounding_box[1]) bounding_box[1] = contour2D.bounding_box[1];
            if(bounding_box[2] < contour2D.bounding_box[2]) bounding_box[2] = contour2D.bounding_box[2];
            if(bounding_box[3] < contour2D.bounding_box[3]) bounding_box[3] = contour2D.bounding_box[3];
        }
        {
            float delta_x = Math.abs(bounding_box[2] - bounding_box[0]);
            float delta_y = Math.abs(bounding_box[3] - bounding_box[1]);

            // Padding per side is the larger extent divided by 2.1, or 0.5 when both extents are
            // below 1e-8. Example: x from 0 to 4.2 with all y equal gives delta_x 4.2 and
            // floor_length 2, so the y range is widened by 2 on each side to a height of 4.
            float floor_length=
                    Math.max(delta_x, delta_y)<1.0E-8f ?

                    0.5f :

                    (delta_x > delta_y ? delta_x/2.1f : delta_y/2.1f);

            // Only a non-positive extent is padded; a box with extent on both axes keeps its exact
            // bounds.
            if(bounding_box[2]-bounding_box[0]<=0){
                bounding_box[0]-=floor_length;
                bounding_box[2]+=floor_length;
            }
            if(bounding_box[3]-bounding_box[1]<=0){
                bounding_box[1]-=floor_length;
                bounding_box[3]+=floor_length;
            }
        }
        return bounding_box;
    }
    // mirrors all contours through the center of the floor bounding box
    private void check_orientation(){
        // The floor contour's box centre c is the pivot for every contour, so openings keep their
        // place relative to the floor. Each point p becomes 2c - p in both axes, which is a
        // 180-degree turn about c.
        Contour2D floor = contours.get(0);
        float center_y = (floor.bounding_box[3]+floor.bounding_box[1]) * .5f;

        float center_x = (floor.bounding_box[2]+floor.bounding_box[0]) * .5f;

        for( Contour2D contour2D : contours ){
            for ( Vector2f_custom vector2f_custom : contour2D.contour ){
                vector2f_custom.set(center_x-(vector2f_custom.x-center_x), center_y-(vector2f_custom.y-center_y));
            }
            // Cached boxes go stale once points move, so each one is rebuilt right after its
            // contour changes.
            contour2D.bounding_box = RulerOverlay.getBounds(contour2D.contour);
        }
    }
    /**
     * Walks each triple of consecutive floor points. Where the middle corner is within
     * square_angle_tolerance of 90 degrees, it moves the next point so the corner becomes exactly
     * square, then re-projects the openings on the two affected edges. With isFinishRoom and a
     * square last corner, it also closes the outline where the first and last edges meet. Stored
     * lengths are rescaled by geometric length ratios so they track the moved points.
     */
    private void check_square_angles(boolean isFinishRoom){

        Contour2D floor = contours.get(0);
        List<Vector2f_custom> floor_main = floor.contour;

        boolean isHaveSquareAngle = false;
        // Corrections run in order, so a point moved at step i is part of the triple checked at
        // step i+1, and later corners are measured against edges already squared. Fewer than three
        // points means no iteration.
        for (int i = 0; i < floor_main.size()-2; i++) {
            Vector2f_custom point_i = floor_main.get(i), point_i_plus_1 = floor_main.get(i+1), point_i_plus_2 = floor_main.get(i+2);
            float angle = Math.abs(Vector2f_custom.angle_2PI(point_i, point_i_plus_1, point_i_plus_2) - 90f);
            // Compares the absolute gap between the angle from angle_2PI and 90 with the
            // tolerance; angles outside it leave the points untouched.
            if(angle<Contour2D.square_angle_tolerance){
                // The last triple ends at the final point, so edge i+2 does not exist there. Only
                // a square angle found at this triple arms the closing step below.
                boolean isEndRoom = i==floor_main.size()-3;
                if (isEndRoom)
                    isHaveSquareAngle = true;
                List<Contour2D> doors_windows_on_edge_i_plus_1 = new ArrayList<>();
                List<Contour2D> doors_windows_on_edge_i_plus_2 = new ArrayList<>();
                // Openings start at index 1. On the last triple nothing is gathered for edge i+2,
                // because that edge is not there.
                for (int j = 1; j < contours.size(); j++) {
                    Contour2D contour2D = contours.get(j);
                    if(contour2D.seleted_edge_id==i+1)
                        doors_windows_on_edge_i_plus_1.add(contour2D);
                    else if(contour2D.seleted_edge_id==i+2 && !isEndRoom)
                        doors_windows_on_edge_i_plus_2.add(contour2D);
                }
                // Must run before the directions are taken, because openings are projected onto
                // each edge as it stands after point i+2 has moved.
                correct_floor_node(floor_main, floor.lengths, i+2);
                Vector2f_custom edge_i_plus_1_direction = floor_main.get(i+2).sub(point_i_plus_1).normalize_ret();
                correct_doors_windows_90( doors_windows_on_edge_i_plus_1, point_i_plus_1, floor_main.get(i+2), edge_i_plus_1_direction);
                // Edge i+2 starts at the moved point i+2, so its length and direction changed too,
                // and its openings are re-projected onto it.
                if (!isEndRoom){
                    Vector2f_custom point_i_plus_2_ = floor_main.get(i+2);
                    Vector2f_custom point_i_plus_3 = floor_main.get(i+3);
                    Vector2f_custom edge_i_plus_2_direction = point_i_plus_3.sub(point_i_plus_2_).normalize_ret();
                    correct_doors_windows_90(doors_windows_on_edge_i_plus_2, point_i_plus_2_, point_i_plus_3, edge_i_plus_2_direction);
                }
            }
        }

        // Closing step: the first and last points are replaced by the crossing of the line through
        // edge 0 and the line through the last edge, which runs from point size-2 to point size-1.
        if(isHaveSquareAngle && isFinishRoom){
            int last_edge = floor_main.size()-2;
            Vector2f_custom point_0 = floor_main.get(0), point_0_plus_1 = floor_main.get(1), point_last = floor_main.get(floor_main.size() - 1), point_last_minus_1 = floor_main.get(floor_main.size() - 2);

            // Lengths are taken before the move so that the new-to-old ratio can rescale the
            // stored values.
            float length_edge_0 = point_0.sub(point_0_plus_1).length(), length_edge_last = point_last.sub(point_last_minus_1).length();
            Vector2f_custom new_point = Intersections.lineIntersection(point_0, point_0_plus_1, point_last_minus_1, point_last);
            List<Contour2D> doors_windows_on_edge_0 = new ArrayList<>();
            List<Contour2D> doors_windows_on_edge_last = new ArrayList<>();
            for (int i = 1; i < contours.size(); i++) {
                Contour2D contour2D = contours.get(i);
                if(contour2D.seleted_edge_id==0)
                    doors_windows_on_edge_0.add(contour2D);
                else if(contour2D.seleted_edge_id==last_edge)
                    doors_windows_on_edge_last.add(contour2D);
            }
            // Parallel lines give no crossing. In that case the last point is snapped onto the
            // first, and the openings on the last edge are projected using the normal of the edge
            // before it.
            if(new_point==null){
                floor_main.get(floor_main.size() - 1).set(floor_main.get(0));
                for (Contour2D contour2D : doors_windows_on_edge_last){
                    Vector2f_custom reference_edge_i_plus_1 = floor_main.get(floor_main.size() - 2);
                    Vector2f_custom reference_edge_i_plus_2 = floor_main.get(floor_main.size() - 1);
                    Vector2f_custom direction = floor_main.get(floor_main.size() - 2).sub(floor_main.get(floor_main.size() - 3)).get_normal_to_this().normalize_ret();
                    correct_door_window_90(contour2D,reference_edge_i_plus_1,reference_edge_i_plus_2,direction);
                }
            }else{
                floor_main.get(0).set(new_point);
                floor_main.get(floor_main.size() - 1).set(new_point);
            }
            // Example: if edge 0 measured 2.0 before and 2.2 after, scale_0 is 1.1, and the stored
            // length of edge 0 grows by the same ratio.
            float new_length_edge_0 = floor_main.get(0).sub(floor_main.get(1)).length(), new_length_edge_last = floor_main.get(floor_main.size() - 1).sub(floor_main.get(floor_main.size() - 2)).length();
            float scale_0 = new_length_edge_0/length_edge_0;
            float scale_last = new_length_edge_last/length_edge_last;
            floor.lengths.set(0,floor.lengths.get(0)*scale_0);
            floor.lengths.set(floor.contour.size()-2,floor.lengths.get(floor.contour.size()-2)*scale_last);

            // correct doors_windows lengths
            if(new_point!=null){
                // Opening offsets on the two end edges are rescaled only when a crossing was
                // found; in the parallel case the openings on the last edge were already
                // re-projected above.
                scale_door_window_offsets(scale_0, doors_windows_on_edge_0);
                scale_door_window_offsets(scale_last, doors_windows_on_edge_last);
            }
        }

        // The box of every contour is refreshed, including openings that did not move, so no stale
        // box survives this pass.
        for( Contour2D contour2D : contours ){
            contour2D.bounding_box = RulerOverlay.getBounds(contour2D.contour);
        }
    }
    /**
     * Projects every point of the opening onto the line through reference_edge_i_plus_1 along
     * direction, then rescales lengths 0, 1 and 2 by how much the opening's width and its two end
     * gaps changed. The gaps run from point 0 to the edge start and from point 1 to the edge end,
     * so points 0 and 1 are taken as the opening's ends along the wall.
     */
    private void correct_door_window_90(Contour2D contour2D, Vector2f_custom reference_edge_i_plus_1, Vector2f_custom reference_edge_i_plus_2, Vector2f_custom direction){

        float temp_old_len = contour2D.contour.get(1).sub(contour2D.contour.get(0)).length();
        float temp_l_start = contour2D.contour.get(0).sub(reference_edge_i_plus_1).length();
        float temp_r_start = contour2D.contour.get(1).sub(reference_edge_i_plus_2).length();
        // Each point keeps only its component along direction, measured from the edge start, which
        // drops any offset off the edge line.
        for(Vector2f_custom vector2f_custom : contour2D.contour) {
            vector2f_custom.set(reference_edge_i_plus_1.add(direction.normalize_ret(vector2f_custom.sub(reference_edge_i_plus_1).dot(direction))));
        }
        float temp_new_len = contour2D.contour.get(1).sub(contour2D.contour.get(0)).length();
        float temp_l_start_new = contour2D.contour.get(0).sub(reference_edge_i_plus_1).length();
        float temp_r_start_new = contour2D.contour.get(1).sub(reference_edge_i_plus_2).length();

        // Example: a left gap of 1.0 that becomes 0.9 gives scale_temp_0 = 0.9, and the left value
        // stored at index 1 shrinks by the same ratio.
        float scale_temp_0 = temp_l_start_new/temp_l_start;
        float scale_temp_last = temp_r_start_new/temp_r_start;

        // Index 0 follows the ratio of the opening's own width. Indices 1 and 2 are recomputed
        // from getter values, read through AreaRuler for windows and through RectangleRuler for
        // every other type.
        contour2D.lengths.set(0,contour2D.lengths.get(0)*(temp_new_len/temp_old_len));
        if(contour2D.type==RulerOverlay.Mode.WINDOW){
            contour2D.lengths.set(1, AreaRuler.getLength(contour2D.lengths)*scale_temp_0);
            contour2D.lengths.set(2, AreaRuler.getHeight(contour2D.lengths)*scale_temp_last);
        }else{
            contour2D.lengths.set(1, RectangleRuler.getLength(contour2D.lengths)*scale_temp_0);
            contour2D.lengths.set(2, RectangleRuler.getHeight(contour2D.lengths)*scale_temp_last);
        }
    }
    /**
     * Applies the same projection and rescaling to each opening in the list; an empty list changes
     * nothing.
     */
    private void correct_doors_windows_90(List<Contour2D> doors_windows, Vector2f_custom reference_edge_i_plus_1, Vector2f_custom reference_edge_i_plus_2, Vector2f_custom direction){
        for(Contour2D contour2D : doors_windows)
            correct_door_window_90(contour2D,reference_edge_i_plus_1,reference_edge_i_plus_2,direction);
    }
    /**
     * Moves floor point i_plus_2 so that edge i_plus_2-1 is perpendicular to the edge before it,
     * keeping the old edge's component along that perpendicular. It then scales the stored length
     * of the moved edge and, when it exists, of the following edge by their geometric length
     * ratios.
     */
    private void correct_floor_node(List<Vector2f_custom> floor, List<Float> floor_len, int i_plus_2){

        // True when i_plus_2 is the final point, so there is no edge after it and that edge's
        // scale stays 1.
        boolean isEndRoom = i_plus_2-2==floor.size()-3;
        Vector2f_custom point_i_plus_1 = floor.get(i_plus_2-1);
        Vector2f_custom vec_i_plus_1_right = floor.get(i_plus_2).sub(point_i_plus_1);
        Vector2f_custom vec_i_plus_1_left = point_i_plus_1.sub(floor.get(i_plus_2-2));
        float old_range_i_plus_1 = vec_i_plus_1_right.length();
        float old_range_i_plus_2 = isEndRoom ? 0 : floor.get(i_plus_2+1).sub(floor.get(i_plus_2)).length();
        Vector2f_custom normal;
        {
            // The normal of the incoming edge is flipped when needed so it points the same way as
            // the outgoing edge; this keeps the projected point on the same side, so the wall
            // keeps its turn direction.
            normal = vec_i_plus_1_left.get_normal_to_this().normalize_ret();
            if(vec_i_plus_1_right.dot(normal) < 0)
                normal.scale(-1);
        }
        // Example: incoming edge along +x and outgoing vector (0.1, 2.0). The normal points up,
        // the dot product is 2.0, and the point moves to point_i_plus_1 + (0, 2.0), forming a
        // right angle.
        floor.get(i_plus_2).set(point_i_plus_1.add(normal.normalize_ret(vec_i_plus_1_right.dot(normal))));
        float new_range_i_plus_1 = floor.get(i_plus_2).sub(point_i_plus_1).length();
        float new_range_i_plus_2 = isEndRoom ? 0 : floor.get(i_plus_2+1).sub(floor.get(i_plus_2)).length();
        // New-to-old geometric length ratios, applied to the stored lengths so the measured values
        // follow the moved point.
        float scale_i_plus_1 = new_range_i_plus_1/old_range_i_plus_1;
        float scale_i_plus_2 = isEndRoom ? 1 : new_range_i_plus_2/old_range_i_plus_2;
        floor_len.set(i_plus_2-1,floor_len.get(i_plus_2-1)*scale_i_plus_1);
        if(!isEndRoom){
            floor_len.set(i_plus_2,floor_len.get(i_plus_2)*scale_i_plus_2);
        }
    }
    /**
     * Result of getWindowLeftOffset. value is the horizontal gap to draw to the left of an
     * opening. to_right_of_window is set only when the left neighbour on the same wall is a
     * window, and then window_vert_offset holds that window's sill height so the leader can start
     * at the window bottom.
     */
    private class leftOffsetInfo{
        float value;
        boolean to_right_of_window;
        float window_vert_offset;

        public leftOffsetInfo(float value, boolean to_right_of_window) {
            this.value = value;
            this.to_right_of_window = to_right_of_window;
            window_vert_offset = 0;
        }
        public leftOffsetInfo(float value, boolean to_right_of_window, float window_vert_offset) {
            this.value = value;
            this.to_right_of_window = to_right_of_window;
            this.window_vert_offset = window_vert_offset;
        }
    }
    /**
     * Finds the gap to the left of contour2D on its wall. Openings on the same edge are sorted by
     * the distance of their first point from the edge's start vertex. The gap is measured from the
     * previous opening or, for the first one, is the opening's own getLength value. Returns null
     * if contour2D is not among the WINDOW or DOOR contours on that edge.
     */
    private leftOffsetInfo getWindowLeftOffset(Contour2D contour2D, List<Contour2D> contours){

        List<Contour2D> contourList = new ArrayList<>();
        for(Contour2D c : contours)
            if((c.type==RulerOverlay.Mode.WINDOW || c.type==RulerOverlay.Mode.DOOR) && c.seleted_edge_id==contour2D.seleted_edge_id)
                contourList.add(c);

        // The edge starts at floor point seleted_edge_id, so distances to it order the openings
        // left to right along the unrolled wall.
        Vector2f_custom point_start = contours.get(0).contour.get(contour2D.seleted_edge_id);
        Collections.sort(contourList, new Comparator<Contour2D>() {
            @Override
            public int compare(Contour2D o1, Contour2D o2) {
                float dist1 = o1.contour.get(0).distance(point_start);
                float dist2 = o2.contour.get(0).distance(point_start);
                // The sign of the float difference maps to -1, 0 or 1. Equal distances keep their
                // list order because Collections.sort is stable.
                float delta = dist1 - dist2;
                if (delta<0)
                    return -1;
                else if(delta==0)
                    return 0;
                else
                    return 1;
            }
        });

        for(int i=0;i<contourList.size();i++) {
            Contour2D current = contourList.get(i);
            // equals picks out the opening itself in the sorted list; its index decides whether a
            // left neighbour exists.
            if(current.equals(contour2D)){
                if(current.type==RulerOverlay.Mode.WINDOW){
                    if(i==0)
                        return new leftOffsetInfo(AreaRuler.getLength(current.lengths), false);
                    else if(i>0){
                        Contour2D previous_contour = contourList.get(i-1);
                        // The gap from a neighbour is this opening's getLength minus the
                        // neighbour's getLength and getBaseLength, for example 3.0 - 1.0 - 0.8 =
                        // 1.2. Only a window neighbour sets the flag and passes its sill height;
                        // the list holds only windows and doors, so the other branch handles a
                        // door neighbour.
                        if(previous_contour.type==RulerOverlay.Mode.WINDOW)
                            return new leftOffsetInfo(
                                    AreaRuler.getLength(current.lengths)-
                                            AreaRuler.getLength(previous_contour.lengths)-
                                            AreaRuler.getBaseLength(previous_contour.lengths),
                                            true,
                                            AreaRuler.getSillHeight(previous_contour.lengths));
                        else
                            return new leftOffsetInfo(
                                        AreaRuler.getLength(current.lengths)-
                                            RectangleRuler.getLength(previous_contour.lengths)-
                                            RectangleRuler.getBaseLength(previous_contour.lengths),
                                        false);
                    }
                }
                else if(current.type==RulerOverlay.Mode.DOOR){
                    if(i==0)
                        return new leftOffsetInfo(RectangleRuler.getLength(current.lengths), false);
                    else if(i>0){
                        Contour2D previous_contour = contourList.get(i-1);
                        if(previous_contour.type==RulerOverlay.Mode.WINDOW)
                            return new leftOffsetInfo(
                                    RectangleRuler.getLength(current.lengths) -
                                            AreaRuler.getLength(previous_contour.lengths) -
                                            AreaRuler.getBaseLength(previous_contour.lengths),
                                            true,
                                            AreaRuler.getSillHeight(previous_contour.lengths));
                        else
                            return new leftOffsetInfo(
                                        RectangleRuler.getLength(current.lengths)-
                                            RectangleRuler.getLength(previous_contour.lengths)-
                                            RectangleRuler.getBaseLength(previous_contour.lengths),
                                        false);
                    }
                }
            }
        }
        return null;
    }
    /**
     * Scans edge ids 0 to edges_count-1 and returns true at the first edge that no WINDOW or DOOR
     * references. Returns false when every scanned edge has one, or when edges_count is 0 or less.
     */
    private boolean is_have_at_least_one_clear_edge(int edges_count, List<Contour2D> contours){
        boolean isClear;
        for (int i = 0; i < edges_count; i++) {
            isClear = true;
            for (Contour2D contour2D : contours)
                if((contour2D.type==RulerOverlay.Mode.WINDOW || contour2D.type==RulerOverlay.Mode.DOOR) && contour2D.seleted_edge_id==i){
                    isClear = false;
                    break;
                }
            if(isClear)
                return true;
        }
        return false;
    }
    /**
     * True as soon as any WINDOW or DOOR sits on edge id; other contour types never count.
     */
    private boolean is_have_at_least_one_window_or_door_on_selected_edge(int id, List<Contour2D> contours){
        for (Contour2D contour2D : contours)
            if((contour2D.type==RulerOverlay.Mode.WINDOW || contour2D.type==RulerOverlay.Mode.DOOR) && contour2D.seleted_edge_id==id)
                return true;
        return false;
    }

    /**
     * Sorts the openings on contour2D's edge by distance from the edge start, as
     * getWindowLeftOffset does, and reports whether contour2D is the farthest one. The drawing
     * code uses this to label the gap to the wall's right end only once per wall. Callers pass a
     * WINDOW or DOOR, so the list holds at least that contour.
     */
    private boolean is_last_obj_on_wall(Contour2D contour2D, List<Contour2D> contours){
        List<Contour2D> contourList = new ArrayList<>();
        for(Contour2D c : contours)
            if((c.type==RulerOverlay.Mode.WINDOW || c.type==RulerOverlay.Mode.DOOR) && c.seleted_edge_id==contour2D.seleted_edge_id)
                contourList.add(c);

        Vector2f_custom point_start = contours.get(0).contour.get(contour2D.seleted_edge_id);
        Collections.sort(contourList, new Comparator<Contour2D>() {
            @Override
            public int compare(Contour2D o1, Contour2D o2) {
                float delta = o1.contour.get(0).distance(point_start) - o2.contour.get(0).distance(point_start);
                if (delta<0)
                    return -1;
                else if (delta==0)
                    return 0;
                else
                    return 1;
            }
        });

        return contourList.get(contourList.size()-1).equals(contour2D);
    }
    /**
     * Moves the canvas right by the unrolled length of every edge before seleted_edge_id, with
     * each length multiplied by scale; stages 5 and 6 pass 1/k to turn plan units into pixels.
     * Example: edges of 2.0 and 3.0 before edge 2, with scale 100, shift the canvas by 500.
     */
    private void offset_canvas_base_on_selected_edge_id(Canvas canvas, int seleted_edge_id, float scale, List<Vector2f_custom> contour){
        for (int d = 0; d < seleted_edge_id; d++)
            canvas.translate(contour.get(d+1).distance(contour.get(d)) * scale,0);
    }
    /**
     * Unscaled variant used in stage 1, where the canvas is already scaled by 1/k, so plan units
     * are used as they are.
     */
    private void offset_canvas_base_on_selected_edge_id(Canvas canvas, int seleted_edge_id, List<Vector2f_custom> contour){
        for (int d = 0; d < seleted_edge_id; d++)
            canvas.translate(contour.get(d+1).distance(contour.get(d)),0);
    }
    /**
     * Multiplies the first three stored lengths of each opening by scale; every lengths list must
     * hold at least three entries.
     */
    private void scale_door_window_offsets(float scale, List<Contour2D> contours){
        for (Contour2D contour2D : contours){
            contour2D.lengths.set(0, contour2D.lengths.get(0) * scale);
            contour2D.lengths.set(1, contour2D.lengths.get(1) * scale);
            contour2D.lengths.set(2, contour2D.lengths.get(2) * scale);
        }
    }
    // rotates all contours around the first floor point so that the first floor edge lies along the X axis
    private void to_align_horizontally(){
        // The first floor point is the pivot. Rotating by minus the atan2 angle of the first edge
        // puts edge 0 on +x; for example, edge direction (0,1) gives 90 degrees, so all points
        // turn by -90 degrees about the pivot.
        Contour2D contour2D = contours.get(0);
        Vector2f_custom starting_line = contour2D.contour.get(1).sub(contour2D.contour.get(0)).normalize_ret();
        float angle_rotation = (float) Math.atan2(starting_line.y, starting_line.x);
        for( Contour2D contour : contours ){
            for ( Vector2f_custom point : contour.contour )
                point.set(PointRotation.rotatePointCcw(contour2D.contour.get(0), point,-angle_rotation));
            contour.bounding_box = RulerOverlay.getBounds(contour.contour);
        }
    }

    /**
     * Public wrapper that stores the merged box; call it again after any change to contour points.
     */
    public void calculate_general_floor_bounding_box() {
        this.general_bounding_box = calculate_general_floor_bounding_box(contours);
    }
    /**
     * Only sets units on each contour; point values stay unchanged. draw_walls_evolvent reads the
     * floor contour's units for every label.
     */
    public void changeContoursMetricSystem(RulerOverlay.Unit metricSystem){
        for (Contour2D contour2D : contours)
            contour2D.units = metricSystem;
    }
    /**
     * Does nothing when contours is null. Otherwise it passes the floor, plus its windows and
     * doors in list order, to RoomRuler.drawRoomContour; contours of other types are left out.
     */
    public void draw_floor_plan(Canvas canvas){
        if(contours!=null){
            int size = contours.size();

            List<Contour2D> windows = new ArrayList<>();
            List<Contour2D> doors = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                if (contours.get(i).type == RulerOverlay.Mode.WINDOW)
                    windows.add(contours.get(i));
                else if (contours.get(i).type == RulerOverlay.Mode.DOOR) {
                    doors.add(contours.get(i));
                }
            }

            RoomRuler.drawRoomContour(canvas,contours.get(0),windows,doors);
        }
    }
    /**
     * Draws the walls unrolled side by side as one rectangle, perimeter wide and height tall, with
     * lines at each corner, filled door and window rectangles, thin dimension leaders and text
     * labels. Stage 1 draws in plan units on a y-flipped canvas scaled by 1/k, while the label
     * stages work in pixels and divide plan values by k themselves. Each stage saves and restores
     * the canvas, and an exception in a stage or a single opening is printed and skips only that
     * part.
     */
    public void draw_walls_evolvent(Canvas canvas){
        Paint planFigure = new Paint();
        planFigure.setColor(AppData.planDocBorderColor);
        planFigure.setAntiAlias(true);
        planFigure.setStrokeWidth(5);
        planFigure.setStyle(Paint.Style.STROKE);

        Paint planFigure_dim = new Paint(planFigure);
        planFigure_dim.setStrokeWidth(planFigure_dim.getStrokeWidth()*.25f);

        Paint fill_paint_rect_plan = new Paint(planFigure);
        fill_paint_rect_plan.setStyle(Paint.Style.FILL);

        Paint fill_paint_rect_plan_door = new Paint(planFigure);
        fill_paint_rect_plan_door.setStyle(Paint.Style.FILL);
        fill_paint_rect_plan_door.setColor(AppData.fillDoorPlanColor);

        Paint fill_paint_rect_plan_window = new Paint(fill_paint_rect_plan_door);
        fill_paint_rect_plan_window.setColor(AppData.fillWindowPlanColor);

        Paint text_paint = new Paint();
        text_paint.setColor(AppData.planDocValuesColor);
        text_paint.setAntiAlias(true);
        // Labels get a target width of one sixteenth of five sixths of the canvas width, and the
        // sample text sets a font size that fits it; a 960 px canvas gives 50 px.
        int _value_size = (int)(canvas.getWidth()*5.f/6.f/16.f);
        text_paint.setTextSize(TextMeasure.fitTextSize("2.035 m",_value_size));

        Paint text_paint_border = new Paint(planFigure);
        text_paint_border.setStrokeWidth(2);

        float side_valid;
        float k;
        Vector2f_custom inc_point;
        {
            // kx compares the strip's width with its height. The longer side becomes side_valid,
            // and one twelfth of it becomes the margin.
            float kx = perimeter/height;
            side_valid = kx > 1 ? perimeter : height;
            float side = side_valid/12f;
            // delta, one hundredth of the perimeter, is the length of every dimension tick and
            // leader stub.
            float delta = perimeter/100f;

            // k is plan units per pixel, chosen so the strip plus margins fits both canvas
            // dimensions. Example: perimeter 12, height 3 and a 1000 x 500 canvas give side 1 and
            // k = max(14/1000, 5/500) = 0.014.
            k = Math.max((2*side+perimeter)/canvas.getWidth(),(2*side + height)/canvas.getHeight()); // 2*side - это двухсторонний отступ
            // The strip's corner offset in plan units: the margin on the long axis and centring on
            // the short one. With the example above, inc_point is (1, 5.5).
            inc_point = kx > 1 ? new Vector2f_custom(side, ((perimeter - height)*0.5f) + side) : new Vector2f_custom(((height - perimeter)*0.5f) + side, side);

            // Widths are pre-multiplied by k so that, after the 1/k canvas scale, lines still draw
            // at 5 px and 1.25 px.
            planFigure.setStrokeWidth(planFigure.getStrokeWidth()*k);
            planFigure_dim.setStrokeWidth(planFigure_dim.getStrokeWidth()*k);

            Contour2D plan = contours.get(0);

            // stage1: draw borders, outlines
            {
                canvas.save();
                try {
                    // Flips y about the canvas centre so wall heights grow upward, then scales so
                    // one plan unit maps to 1/k pixels.
                    canvas.scale(1,-1,canvas.getWidth()*0.5f,canvas.getHeight()*0.5f);
                    canvas.scale(1/k,1/k);
                    canvas.translate(inc_point.x, inc_point.y);
                    // Dots are 8 px once the 1/k scale applies.
                    float corner_radius = 8*k;
                    canvas.drawRect(0, 0, perimeter, height, planFigure);

                    canvas.drawCircle(0,0,corner_radius,fill_paint_rect_plan);
                    canvas.drawCircle(perimeter,0,corner_radius,fill_paint_rect_plan);
                    canvas.drawCircle(perimeter,height,corner_radius,fill_paint_rect_plan);
                    canvas.drawCircle(0,height,corner_radius,fill_paint_rect_plan);

                    try{
                        canvas.save();
                        // Each step advances by one wall length and draws a corner line. The last
                        // point is not drawn here because drawRect already drew the strip's right
                        // edge.
                        for (int i = 1; i < plan.contour.size()-1; i++){
                            canvas.translate(plan.contour.get(i).distance(plan.contour.get(i-1)), 0);
                            canvas.drawLine(0,0, 0, height, planFigure);

                            canvas.drawCircle(0,0,corner_radius,fill_paint_rect_plan);
                            canvas.drawCircle(0,height,corner_radius,fill_paint_rect_plan);
                        }
                        canvas.restore();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    {
                        canvas.save();
                        // Each door is placed along the strip by the lengths of the earlier walls
                        // plus the distance of its first point from its wall's start, and is drawn
                        // up from the floor line.
                        for(int j=1;j<contours.size();j++){
                            Contour2D contour2D = contours.get(j);
                            leftOffsetInfo left_offset;
                            if (contour2D.type==RulerOverlay.Mode.DOOR){
                                canvas.save();
                                try {
                                    offset_canvas_base_on_selected_edge_id(canvas, contour2D.seleted_edge_id, plan.contour);
                                    canvas.translate(contour2D.contour.get(0).distance(plan.contour.get(contour2D.seleted_edge_id)), 0);
                                    // A null result here throws on left_offset.value; the
                                    // exception is caught below and skips only this door.
                                    left_offset = getWindowLeftOffset(contour2D, contours);
                                    float length = RectangleRuler.getBaseLength(contour2D.lengths);
                                    float width = RectangleRuler.getWidth(contour2D.lengths);
                                    Contour2D.draw_rect(canvas, length, width, planFigure, fill_paint_rect_plan_door, fill_paint_rect_plan, corner_radius);
                                    // Short leaders below the floor line mark the door's left edge
                                    // and the left end of its gap. When the neighbour is a window,
                                    // the gap leader starts at that window's sill height and gets
                                    // a short horizontal tick.
                                    canvas.drawLine(0, 0, 0, -delta, planFigure_dim);
                                    if (left_offset.to_right_of_window) {
                                        canvas.drawLine(-left_offset.value, left_offset.window_vert_offset, -left_offset.value, -delta, planFigure_dim);
                                        canvas.drawLine(-left_offset.value, left_offset.window_vert_offset, -left_offset.value + delta, left_offset.window_vert_offset, planFigure_dim);
                                    } else
                                        canvas.drawLine(-left_offset.value, 0, -left_offset.value, -delta, planFigure_dim);
                                    // Only the farthest opening on a wall also marks its right
                                    // edge and the end of the RectangleRuler.getHeight span beyond
                                    // it.
                                    if (is_last_obj_on_wall(contour2D, contours)) {
                                        float dim = RectangleRuler.getHeight(contour2D.lengths);
                                        canvas.drawLine(length, 0, length, -delta, planFigure_dim);
                                        canvas.drawLine(length + dim, 0, length + dim, -delta, planFigure_dim);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }finally {
                                    canvas.restore();
                                }
                            }
                        }
                        canvas.restore();
                    }
                    {
                        canvas.save();
                        for(int j=1;j<contours.size();j++){
                            Contour2D contour2D = contours.get(j);
                            leftOffsetInfo left_offset;
                            if (contour2D.type==RulerOverlay.Mode.WINDOW){
                                canvas.save();
                                try{
                                    offset_canvas_base_on_selected_edge_id(canvas, contour2D.seleted_edge_id, plan.contour);
                                    left_offset = getWindowLeftOffset(contour2D, contours);
                                    float bottom_range = AreaRuler.getSillHeight(contour2D.lengths);
                                    // Windows are raised by their sill height, so later y values
                                    // subtract bottom_range to get back to the floor line.
                                    canvas.translate(contour2D.contour.get(0).distance(plan.contour.get(contour2D.seleted_edge_id)), bottom_range);

                                    float length = AreaRuler.getBaseLength(contour2D.lengths);
                                    float width = AreaRuler.getWidth(contour2D.lengths);
                                    Contour2D.draw_rect(canvas, length, width, planFigure, fill_paint_rect_plan_window, fill_paint_rect_plan, corner_radius);
                                    canvas.drawLine(0,0,0,-(bottom_range + delta), planFigure_dim);
                                    canvas.drawLine(-delta,0,0,0, planFigure_dim);
                                    if(left_offset.to_right_of_window){
                                        canvas.drawLine(-left_offset.value, left_offset.window_vert_offset-bottom_range, -left_offset.value, -(bottom_range + delta), planFigure_dim);
                                        canvas.drawLine(-left_offset.value, left_offset.window_vert_offset-bottom_range, -left_offset.value + delta, left_offset.window_vert_offset-bottom_range, planFigure_dim);
                                    }
                                    else
                                        canvas.drawLine(-left_offset.value, -bottom_range, -left_offset.value, -(bottom_range + delta), planFigure_dim);

                                    if (is_last_obj_on_wall(contour2D, contours)) {
                                        float dim = AreaRuler.getHeight(contour2D.lengths);
                                        canvas.drawLine(length, 0, length, -(bottom_range + delta), planFigure_dim);
                                        canvas.drawLine(length + dim, -bottom_range, length + dim, -(bottom_range + delta), planFigure_dim);
                                        canvas.drawLine(length, 0, length + delta, 0, planFigure_dim);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }finally {
                                    canvas.restore();
                                }
                            }
                        }
                        canvas.restore();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                canvas.restore();
            }
        }

        // Factor from plan units to the floor contour's display units, applied to every label
        // value.
        float convert_coef = RulerOverlay.getUnitScale(contours.get(0).units);

        // stage2: draw total proximity
        {
            canvas.save();
            try{
                // Label stages use an unscaled canvas, so the strip origin is converted to pixels;
                // stages 2 and 3 also skip the y flip.
                canvas.translate(inc_point.x/k, inc_point.y/k);

                String text = RulerOverlay.formatValue(height*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units); // vertical height
                // The height label goes on the first wall without a window or door: edge 0 at the
                // strip's left end, otherwise the last edge at the right end with the arrow
                // pointing left, otherwise the first clear edge found by walking right wall by
                // wall.
                if(!is_have_at_least_one_window_or_door_on_selected_edge(0,contours))
                    Contour2D.draw_text_for_wall_evolvent(canvas, 0, height*.5f/k, false, RulerOverlay.ArrowDirection.RIGHT, text_paint, text, text_paint_border);
                else if(!is_have_at_least_one_window_or_door_on_selected_edge(contours.get(0).contour.size()-2,contours))
                    Contour2D.draw_text_for_wall_evolvent(canvas, perimeter/k, height*.5f/k, false, RulerOverlay.ArrowDirection.LEFT, text_paint, text, text_paint_border);
                else {
                    // If no edge is clear, the label falls back to the strip's right end.
                    if(is_have_at_least_one_clear_edge(contours.get(0).contour.size()-1,contours)){
                        boolean isText = false;
                        float range=0;
                        // The canvas advances past each wall that has an opening, so when a clear
                        // wall is found the label is drawn at that wall's left edge.
                        for (int i = 0; i < contours.get(0).contour.size()-2; i++){
                            range = contours.get(0).contour.get(i + 1).distance(contours.get(0).contour.get(i)) / k;
                            if(!is_have_at_least_one_window_or_door_on_selected_edge(i,contours)){
                                isText = true;
                                break;
                            }
                            canvas.translate(range,0);
                        }
                        if(isText)
                            Contour2D.draw_text_for_wall_evolvent(canvas, 0, height*.5f/k, false, RulerOverlay.ArrowDirection.RIGHT, text_paint, text, text_paint_border);
                    }else
                        Contour2D.draw_text_for_wall_evolvent(canvas, perimeter/k, height*.5f/k, false, RulerOverlay.ArrowDirection.LEFT, text_paint, text, text_paint_border);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            canvas.restore();
        }

        // stage3: draw individual proximity
        {
            canvas.save();
            try{
                canvas.translate(inc_point.x/k, inc_point.y/k);
                // Labels each wall's length at its midpoint, then advances by that wall's length.
                // Walls come from consecutive floor points, so n points give n-1 labels.
                for (int i = 1; i < contours.get(0).contour.size(); i++) {
                    float range_m = contours.get(0).contour.get(i).distance(contours.get(0).contour.get(i-1));
                    float range = range_m / k;
                    String text = RulerOverlay.formatValue(range_m*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units);
                    Contour2D.draw_text_for_wall_evolvent(canvas, range * .5f, 0, false, RulerOverlay.ArrowDirection.UP, text_paint, text, text_paint_border);
                    canvas.translate(range, 0);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            canvas.restore();
        }

        {
            // stage5: draw dims + info for doors
            {
                canvas.save();
                try {
                    // Door labels use the same flip as stage 1 but in pixel units: edge offsets
                    // use scale 1/k, and every plan length is divided by k.
                    canvas.scale(1,-1,canvas.getWidth()*0.5f,canvas.getHeight()*0.5f);
                    canvas.translate(inc_point.x/k, inc_point.y/k);
                    for(int j=1;j<contours.size();j++){
                        Contour2D contour2D = contours.get(j);
                        if (contour2D.type==RulerOverlay.Mode.DOOR){
                            // stage5.1 (move to base)
                            canvas.save();
                            try {
                                offset_canvas_base_on_selected_edge_id(canvas, contour2D.seleted_edge_id, 1/k, contours.get(0).contour);
                                float offset_along_edge = contour2D.contour.get(0).distance(contours.get(0).contour.get(contour2D.seleted_edge_id));
                                canvas.translate(offset_along_edge/k, 0);

                                float length = RectangleRuler.getBaseLength(contour2D.lengths);
                                float width = RectangleRuler.getWidth(contour2D.lengths);

                                float length_k = length/k;

                                // stage5.2 (text information)

                                leftOffsetInfo left_offset = getWindowLeftOffset(contour2D,contours);
                                float offset_from_glass = left_offset.value;
                                float offset_from_glass_k = offset_from_glass/k;
                                String text = RulerOverlay.formatValue(offset_from_glass*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units); // horizontal offset from the left neighbour or the wall start
                                String text_length = RulerOverlay.formatValue(length*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units); // horizontal length of the door
                                String text_width = RulerOverlay.formatValue(width*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units); // vertical width of the door

                                // The length label sits at half the door length on the floor line,
                                // the width label at half the width on the left side, and the gap
                                // label at the middle of the gap to the left.
                                Contour2D.draw_text_for_wall_evolvent(canvas, length_k*.5f, 0, true, RulerOverlay.ArrowDirection.UP, text_paint, text_length, text_paint_border);
                                Contour2D.draw_text_for_wall_evolvent(canvas, 0, width/k*.5f, true, RulerOverlay.ArrowDirection.RIGHT, text_paint, text_width, text_paint_border);
                                Contour2D.draw_text_for_wall_evolvent(canvas, -offset_from_glass_k *.5f, 0, true, RulerOverlay.ArrowDirection.DOWN, text_paint, text, text_paint_border);

                                // Only the farthest door on its wall also gets a label for the
                                // RectangleRuler.getHeight span to its right.
                                if(is_last_obj_on_wall(contour2D,contours)){
                                    String text_side_window = RulerOverlay.formatValue(RectangleRuler.getHeight(contour2D.lengths)*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units);
                                    float side_window_k = RectangleRuler.getHeight(contour2D.lengths)/k;
                                    Contour2D.draw_text_for_wall_evolvent(canvas, length_k + side_window_k*.5f, 0, true, RulerOverlay.ArrowDirection.DOWN, text_paint, text_side_window, text_paint_border);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            canvas.restore();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                canvas.restore();
            }

            // stage6: draw windows
            {
                canvas.save();
                try{
                    canvas.scale(1,-1,canvas.getWidth()*0.5f,canvas.getHeight()*0.5f);
                    canvas.translate(inc_point.x/k, inc_point.y/k);
                    for(int j=1;j<contours.size();j++){
                        Contour2D contour2D = contours.get(j);
                        if (contour2D.type==RulerOverlay.Mode.WINDOW){
                            // stage6.1 (move to base)
                            canvas.save();
                            try{
                              // Windows follow the same path as doors, but the base is raised by
                              // the sill height in pixels, so the gap and right-span labels sit at
                              // -bottom_range/k to reach the floor line.
                              offset_canvas_base_on_selected_edge_id(canvas, contour2D.seleted_edge_id, 1/k, contours.get(0).contour);
                              float offset_along_edge = contour2D.contour.get(0).distance(contours.get(0).contour.get(contour2D.seleted_edge_id));
                              float bottom_range = AreaRuler.getSillHeight(contour2D.lengths);
                              canvas.translate(offset_along_edge/k, bottom_range/k);

                              float length = AreaRuler.getBaseLength(contour2D.lengths);
                              float width = AreaRuler.getWidth(contour2D.lengths);

                              float length_k = length/k;
                              float width_k = width/k;

                                // stage6.2 (text information)

                                leftOffsetInfo left_offset = getWindowLeftOffset(contour2D,contours);
                                float offset_from_glass = left_offset.value;
                                float offset_from_glass_k = offset_from_glass/k;
                                String text = RulerOverlay.formatValue(offset_from_glass*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units); // horizontal offset from the left neighbour or the wall start
                                String text_Bottom_offset = RulerOverlay.formatValue(bottom_range*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units); // vertical offset of the window from the bottom of the wall
                                String text_length = RulerOverlay.formatValue(length*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units); // horizontal length of the window
                                String text_width = RulerOverlay.formatValue(width*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units); // vertical width of the window

                                Contour2D.draw_text_for_wall_evolvent(canvas, length_k*.5f, 0, true, RulerOverlay.ArrowDirection.UP, text_paint, text_length, text_paint_border);
                                Contour2D.draw_text_for_wall_evolvent(canvas, 0, width_k*.5f, true, RulerOverlay.ArrowDirection.RIGHT, text_paint, text_width, text_paint_border);
                                Contour2D.draw_text_for_wall_evolvent(canvas, -offset_from_glass_k *.5f, -bottom_range/k, true, RulerOverlay.ArrowDirection.DOWN, text_paint, text, text_paint_border);
                                // The sill height label is centred between the floor line and the
                                // window bottom.
                                Contour2D.draw_text_for_wall_evolvent(canvas, 0, -bottom_range/k*.5f, true, RulerOverlay.ArrowDirection.RIGHT, text_paint, text_Bottom_offset, text_paint_border);

                                if(is_last_obj_on_wall(contour2D,contours)){
                                    String text_side_window = RulerOverlay.formatValue(AreaRuler.getHeight(contour2D.lengths)*convert_coef,contours.get(0).units) + RulerOverlay.getUnitSuffix(contours.get(0).units);
                                    float side_window_k = AreaRuler.getHeight(contour2D.lengths)/k;
                                    Contour2D.draw_text_for_wall_evolvent(canvas, length_k + side_window_k*.5f, -bottom_range/k, true, RulerOverlay.ArrowDirection.DOWN, text_paint, text_side_window, text_paint_border);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            canvas.restore();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                canvas.restore();
            }
        }

    }

    public List<Contour2D> getContours() { return contours; }
    public float[] getGeneral_bounding_box() { return general_bounding_box; }

    /**
     * Each contour scales its own points, then the merged box is rebuilt from the contours' boxes.
     */
    public void scale_contours(float kx, float ky){
        for (Contour2D contour2D : contours)
            contour2D.scale(kx, ky);
        general_bounding_box = calculate_general_floor_bounding_box(contours);
    }

    /**
     * Stores the list as given, with -1 for every metric.
     */
    public void setData(List<Contour2D> contours){
        setData(contours, -1,-1,-1,-1,-1,-1,-1);
    }
    /**
     * Stores the list reference itself, so later changes to the caller's list show up here; no
     * bounding box is computed.
     */
    public void setData(List<Contour2D> contours, float perimeter, float floor_area, float height, float volume, float side_area, float windows_area, float doors_area) {
        this.contours = contours;
        this.perimeter = perimeter;
        this.volume = volume;
        this.floor_area = floor_area;
        this.side_area = side_area;
        this.height = height;
        this.windows_area = windows_area;
        this.doors_area = doors_area;
    }

    public void setGeneral_bounding_box(float[] general_bounding_box) { this.general_bounding_box = general_bounding_box; }

    /**
     * Order matters: rotation and mirroring change coordinates, so the box is measured after them,
     * and measured again after every contour is moved into view space.
     */
    public void transform_floor_plan_to_view(float view_w, float view_h){
        to_align_horizontally();
        check_orientation();

        calculate_general_floor_bounding_box();
        float min_size = Math.min(view_w, view_h);
        float range_x = general_bounding_box[2] - general_bounding_box[0];
        float range_y = general_bounding_box[3] - general_bounding_box[1];
        // The largest extent fills two thirds of the smaller view side, leaving one sixth on each
        // side. Example: a 900 x 600 view and a 4 x 3 plan give 400 / 4 = 100 px per unit.
        float scale_to_view = (min_size - min_size/6f*2)/Math.max(range_x, range_y);

        // Centres the scaled plan; with that example, origin is ((900-400)/2, (600-300)/2) = (250,
        // 150).
        Vector2f_custom origin = new Vector2f_custom((view_w-scale_to_view*range_x)*0.5f, (view_h-scale_to_view*range_y)*0.5f);

        // Each contour is given the box's minimum corner, the scale and the origin to place itself
        // in view space.
        for (Contour2D contour2D : contours)
            contour2D.transform_to_view(new Vector2f_custom(general_bounding_box[0], general_bounding_box[1]), scale_to_view, origin);
        calculate_general_floor_bounding_box();
    }


}
