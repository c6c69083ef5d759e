/*
 * Checks ParameterSpec's mapping between normalised and real values, its text formats by unit and
 * its clamping. Also checks that ControllerGeometry scales the design to the view size and
 * stretches it only in the fader band.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ParameterSpec scales and formats, and ControllerGeometry's mapping of the design. */
public class ParameterSpecTest {
    /**
     * Builds a spec with the default at its minimum. A null scale is used below where a linear
     * mapping is expected.
     */
    private static ParameterSpec spec(String unit, float min, float max, ParameterSpec.Scale scale, float skew) {
        return new ParameterSpec("p", "P", null, unit, min, max, min, scale, skew, 0);
    }

    @Test public void scalesMapBothWays() {
        ParameterSpec skewed = spec("s", 0, 10, ParameterSpec.Scale.SKEWED, 0.5f);
        // With skew 0.5 on 0 to 10, the midpoint maps to 2.5, a quarter of the range, and 2.5 maps
        // back to 0.5.
        assertEquals(0.5f, skewed.normalisedFromValue(2.5f), 1e-6);
        assertEquals(2.5f, skewed.valueFromNormalised(0.5f), 1e-5);
        ParameterSpec toggle = spec("", 0, 0, ParameterSpec.Scale.BOOLEAN, 1);
        // A boolean spec reads ON above the midpoint and OFF below it.
        assertEquals("ON", toggle.formatNormalised(0.6f));
        assertEquals("OFF", toggle.formatNormalised(0.4f));
        ParameterSpec linear = new ParameterSpec("p", "P", "S", "%", 0, 100, 40, ParameterSpec.Scale.LINEAR, 0);
        // NaN falls back to the default, 40 on 0 to 100, which is 0.4. A value of 3 is capped at
        // 1.
        assertEquals(0.4f, linear.clampNormalised(Float.NaN), 1e-6);
        assertEquals(1f, linear.clampNormalised(3f), 0);
    }

    @Test public void valuesAreFormattedByUnit() {
        assertEquals("50 %", spec("%", 0, 100, null, 1).formatNormalised(0.5f));
        // dB values are signed with one decimal, so 0.25 of -10 to 10 is -5.0. Hz from 1000 up
        // switches to kHz, so 2500 shows as 2.5 kHz.
        assertEquals("+0.0 dB", spec("dB", -10, 10, null, 1).formatNormalised(0.5f));
        assertEquals("-5.0 dB", spec("dB", -10, 10, null, 1).formatNormalised(0.25f));
        assertEquals("2.5 kHz", spec("Hz", 0, 5000, null, 1).formatNormalised(0.5f));
        // Smaller Hz values gain decimals (4.50, 0.250). Seconds show two decimals below 10 and
        // one decimal at 15.
        assertEquals("4.50 Hz", spec("Hz", 0, 9, null, 1).formatNormalised(0.5f));
        assertEquals("0.250 Hz", spec("Hz", 0, 0.5f, null, 1).formatNormalised(0.5f));
        assertEquals("5.00 s", spec("s", 0, 10, null, 1).formatNormalised(0.5f));
        assertEquals("15.0 s", spec("s", 0, 30, null, 1).formatNormalised(0.5f));
        assertEquals("150 ms", spec("ms", 0, 300, null, 1).formatNormalised(0.5f));
        assertEquals("0.50 q", spec("q", 0, 1, null, 1).formatNormalised(0.5f));
    }

    @Test public void geometryStretchesOnlyTheFaderBand() {
        // A 956 by 1600 view keeps scale 1 and puts the extra 391 px of height only into the fader
        // band.
        ControllerGeometry geometry = new ControllerGeometry(956, 1600);
        assertEquals(1f, geometry.scale, 0);
        assertEquals(391f, geometry.extra, 1e-3);
        assertEquals(0f, geometry.x(ControllerGeometry.LEFT), 0);
        // Points above EXPAND_TOP shift only by TOP, while BOTTOM moves down by the full 391.
        assertEquals(ControllerGeometry.EXPAND_TOP - ControllerGeometry.TOP, geometry.y(ControllerGeometry.EXPAND_TOP), 1e-3);
        assertEquals(ControllerGeometry.BOTTOM - ControllerGeometry.TOP + 391f, geometry.y(ControllerGeometry.BOTTOM), 1e-3);
        assertEquals(geometry.y(ControllerGeometry.RAIL_BOTTOM) - 78f, geometry.capY(0), 1e-3);
        // Dragging up a quarter of the travel from 0.5 gives 0.75. Dragging down a full travel is
        // clamped at 0.
        assertEquals(0.75f, geometry.draggedValue(0.5f, -geometry.travel() / 4), 1e-5);
        assertEquals(0f, geometry.draggedValue(0.5f, geometry.travel()), 0);
        // Halving the width to 478 halves the scale.
        assertEquals(0.5f, new ControllerGeometry(478, 1600).scale, 0);
    }
}
