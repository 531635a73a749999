package com.alreno.arplanlite;

import static com.alreno.arplanlite.ARMeasureTest.ROOM;
import static com.alreno.arplanlite.ARMeasureTest.aim;
import static com.alreno.arplanlite.ARMeasureTest.detect;
import static com.alreno.arplanlite.ARMeasureTest.frames;
import static com.alreno.arplanlite.ARMeasureTest.open;
import static com.alreno.arplanlite.ARMeasureTest.outline;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.PolygonRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.util.PolygonMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;

import java.util.Arrays;
import java.util.List;

/** The rules the AR measure rests on: where the outline closes, the 90° snap, and the units lengths are shown in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ARRulesTest {

    /** The outline closes only when the aim comes back within closeDistance (on screen) of the first corner. */
    @Test
    public void closingDistance() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        detect(ar);
        outline(ar, Arrays.copyOf(ROOM, 4));
        PolygonRuler floor = ar.roomRuler.getFloor();
        aim(ar, -1.92f, -3);     // 8 cm off the first corner: about 67 px from the screen centre
        assertFalse(floor.stopped);
        aim(ar, -1.97f, -3);     // 3 cm off: about 25 px, within 0.7 tick spacings (42 px)
        assertTrue(floor.stopped);
        assertEquals(RulerOverlay.State.END, floor.state);
        assertEquals(floor.nodes.get(0), floor.nodes.get(floor.nodes.size() - 1));
    }

    /** Each length label's arrow, drawn after two corners, is arrowSize (1.5 vertical paddings) across at most. */
    @Test
    public void labelArrowsKeepTheirSize() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        detect(ar);
        outline(ar, Arrays.copyOf(ROOM, 3));
        ShadowLegacyCanvas overlay = Shadow.extract(ar.rulerRenderer.getCanvas());
        int arrows = 0;
        for (int i = 0; i < overlay.getPathPaintHistoryCount(); i++) {
            boolean triangle = Shadow.<ShadowPath>extract(overlay.getDrawnPath(i)).getPoints().size() == 3;
            if (!triangle || overlay.getDrawnPathPaint(i).getColor() != RulerOverlay.fillPaint.getColor()) continue;
            RectF bounds = new RectF();
            overlay.getDrawnPath(i).computeBounds(bounds, true);
            assertTrue(Math.max(bounds.width(), bounds.height()) <= 1.5f * RulerOverlay.verticalPadding + 1);
            arrows++;
        }
        assertTrue(arrows > 0);
    }

    /**
     * With the 90° setting on, a corner aimed at 3 cm beside the right angle is placed on it; the
     * setting switched off in the AR screen's settings dialog, the corner follows the aim.
     */
    @Test
    public void rightAngleSnap() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        assertTrue(AppSettings.rotate90);
        detect(ar);
        outline(ar, new float[][]{ROOM[0], ROOM[1], {2.03f, -6}});
        List<Vector3f_custom> nodes = ar.roomRuler.getFloor().nodes;
        float cornerX = ar.roomRuler.getFloor().toOriginPoint(nodes.get(1)).x;
        assertEquals(cornerX, ar.roomRuler.getFloor().toOriginPoint(nodes.get(2)).x, 1e-4f);
        ar.findViewById(R.id.settings_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.degrees_90_switch).performClick();
        frames(ar, 2);
        assertFalse(AppSettings.rotate90);
        assertEquals(cornerX + 0.03f, ar.roomRuler.getFloor().toOriginPoint(nodes.get(2)).x, 1e-4f);
    }

    /** 4 m and 12 m² as shown in each unit. */
    @Test
    public void unitConversion() {
        String[][] shown = {{"400", " cm", "1.2·10⁵"}, {"4.00", " m", "12.00"}, {"4000", " mm", "1.2·10⁷"},
                {"157.5", " in", "1.9·10⁴"}, {"13.12", " ft", "129.17"}, {"4.37", " yd", "14.35"}};
        for (RulerOverlay.Unit unit : RulerOverlay.Unit.values()) {
            float scale = RulerOverlay.getUnitScale(unit);
            assertEquals(shown[unit.ordinal()][0] + shown[unit.ordinal()][1],
                    RulerOverlay.formatValue(4 * scale, unit) + RulerOverlay.getUnitSuffix(unit));
            assertEquals(shown[unit.ordinal()][2] + shown[unit.ordinal()][1] + "²",
                    RulerOverlay.formatValue(12 * scale * scale, unit) + RulerOverlay.getAreaLabel(unit));
        }
    }

    /**
     * Input the app's own calls don't pass: the area of an outline whose last corner is not the
     * first again, and a floor edge wholly on screen clipped to the screen, which keeps it whole.
     */
    @Test
    public void wholeShapes() throws Exception {
        List<Vector2f_custom> square = Arrays.asList(new Vector2f_custom(0, 3), new Vector2f_custom(0, 0), new Vector2f_custom(4, 0), new Vector2f_custom(4, 3));
        assertEquals(-12f, PolygonMath.polygonArea(square), 1e-5f);
        detect(open(RulerOverlay.Unit.METERS));
        Vector3f_custom[] edge = {new Vector3f_custom(-0.3f, -1.4f, -1.4f), new Vector3f_custom(0.3f, -1.4f, -1.4f)};
        Vector2f_custom[] shown = {RulerOverlay.projectToScreenResult(edge[0]).point, RulerOverlay.projectToScreenResult(edge[1]).point};
        assertArrayEquals(edge, RulerOverlay.clipEdgesToScreen(edge, shown, new boolean[]{true, true}));
    }
}
