/*
 * Maps layout coordinates, measured from LEFT and TOP, to view pixels and converts fader values to
 * cap positions along the rail. Horizontal positions scale by width/956. Vertical ones scale by
 * chromeScale, and the spare height in extra is added in proportion across the band from
 * EXPAND_TOP to EXPAND_BOTTOM, so points below that band move down by all of extra.
 */
package com.ixderix.forestreverbremote;

public final class ControllerGeometry {
    public static final float LEFT = 64, TOP = 123, RIGHT = 1020, BOTTOM = 1332;
    public static final float RAIL_TOP = 759, RAIL_BOTTOM = 1199;
    public static final float EXPAND_TOP = 815, EXPAND_BOTTOM = 1150;
    public static final float[] FADERS = { 190, 335, 474, 611, 750, 890 };
    public static final float[] BUTTONS = { 195, 337, 474, 611, 749, 890 };
    public static final float[] TOP_BUTTONS = { 219, 434, 650, 865 };

    public final float width, height, scale, chromeScale, extra;

    public ControllerGeometry(float width, float height) {
        this.width = width;
        this.height = height;
        scale = width / 956.0F;
        chromeScale = Math.min(scale, height / 1389.0F);
        extra = height - 1209.0F * chromeScale;
    }

    public float x(float x) {
        return (x - LEFT) * scale;
    }

    public float y(float y) {
        float t = Math.max(0.0F, Math.min(1.0F, (y - EXPAND_TOP) / (EXPAND_BOTTOM - EXPAND_TOP)));
        return (y - TOP) * chromeScale + extra * t;
    }

    public float travel() {
        // Cap travel is the rail length minus 156 scaled units. At 956 by 1389, both scales are 1
        // and extra is 180, so y(RAIL_BOTTOM) is 1256, y(RAIL_TOP) is 636 and travel is 464.
        return y(RAIL_BOTTOM) - y(RAIL_TOP) - 156.0F * scale;
    }

    public float capY(float value) {
        return y(RAIL_BOTTOM) - 78.0F * scale - travel() * value;
    }

    public float draggedValue(float value, float yDelta) {
        return Math.max(0.0F, Math.min(1.0F, value - yDelta / travel()));
    }
}
