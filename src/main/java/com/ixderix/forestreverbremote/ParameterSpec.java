/*
 * Describes one plugin parameter and converts between its real value and a 0–1 normalised
 * position, which formatNormalised turns into display text. Normalised input is clamped first,
 * with NaN or infinity replaced by the default's position. SKEWED raises the linear fraction to
 * skew going to normalised and to 1/skew coming back, so the two conversions undo each other
 * within range.
 */
package com.ixderix.forestreverbremote;

import java.util.Locale;

/**
 * Immutable metadata for a plugin parameter: names, range, unit and scaling
 * used to convert and format normalised values.
 */
public final class ParameterSpec {
    public enum Scale {LINEAR, SKEWED, BOOLEAN}

    public final String id;
    public final String label;
    public final String shortLabel;
    public final String unit;
    public final float minimum;
    public final float maximum;
    public final float defaultValue;
    public final Scale scale;
    public final float skew;
    public final int accentColor;

    public ParameterSpec(
            String id,
            String label,
            String shortLabel,
            String unit,
            float minimum,
            float maximum,
            float defaultValue,
            Scale scale,
            int accentColor
    ) { this(id, label, shortLabel, unit, minimum, maximum, defaultValue, scale, 1f, accentColor); }

    public ParameterSpec(
            String id,
            String label,
            String shortLabel,
            String unit,
            float minimum,
            float maximum,
            float defaultValue,
            Scale scale,
            float skew,
            int accentColor
    ) {
        if (id == null || id.isEmpty())
            throw new IllegalArgumentException("Parameter id must not be empty");
        // BOOLEAN is exempt because its conversions never divide by the range, so minimum may
        // equal maximum there.
        if (maximum <= minimum && scale != Scale.BOOLEAN)
            throw new IllegalArgumentException("maximum must be greater than minimum");
        this.id = id;
        this.label = label == null ? id : label;
        this.shortLabel = shortLabel == null ? this.label : shortLabel;
        this.unit = unit == null ? "" : unit;
        this.minimum = minimum;
        this.maximum = maximum;
        this.defaultValue = defaultValue;
        this.scale = scale == null ? Scale.LINEAR : scale;
        // A zero, negative or NaN skew becomes 1, which makes SKEWED map exactly like LINEAR.
        this.skew = skew > 0f ? skew : 1f;
        this.accentColor = accentColor;
    }

    /**
     * Example: 1.3 becomes 1 and -0.2 becomes 0, while NaN becomes the default's normalised
     * position instead of an edge.
     */
    public float clampNormalised(float normalised) {
        return Float.isNaN(normalised) || Float.isInfinite(normalised) ?
                defaultNormalised() :
                Math.max(0f, Math.min(1f, normalised));
    }

    public float defaultNormalised() { return normalisedFromValue(defaultValue); }

    /**
     * Locale.US keeps a decimal point whatever the device locale. Example for Hz: 2500 gives "2.5
     * kHz", 0.25 gives "0.250 Hz", 440 gives "440 Hz".
     */
    public String formatNormalised(float normalised) {
        float value = valueFromNormalised(normalised);
        if (scale == Scale.BOOLEAN)
            return value >= 0.5f ? "ON" : "OFF";
        // The doubled percent sign prints a literal %, e.g. 50 gives "50 %"; dB always shows a
        // sign, e.g. 3 gives "+3.0 dB".
        if ("%".equals(unit)) return String.format(Locale.US, "%.0f %%", value);
        if ("dB".equals(unit)) return String.format(Locale.US, "%+.1f dB", value);
        if ("s".equals(unit)) {
            if (value < 10f) return String.format(Locale.US, "%.2f s", value);
            return String.format(Locale.US, "%.1f s", value);
        }
        if ("ms".equals(unit)) {
            if (value < 10f) return String.format(Locale.US, "%.1f ms", value);
            return String.format(Locale.US, "%.0f ms", value);
        }
        if ("Hz".equals(unit)) {
            if (value >= 1_000f)
                return String.format(Locale.US, "%.1f kHz", value / 1_000f);
            if (value < 1f)
                return String.format(Locale.US, "%.3f Hz", value);
            if (value < 10f)
                return String.format(Locale.US, "%.2f Hz", value);
            return String.format(Locale.US, "%.0f Hz", value);
        }
        if ("x".equals(unit)) return String.format(Locale.US, "%.2f x", value);
        if (unit.isEmpty()) return String.format(Locale.US, "%.2f", value);
        return String.format(Locale.US, "%.2f %s", value, unit);
    }

    public float normalisedFromValue(float value) {
        switch (scale) {
            case BOOLEAN:
                // The 0.5 threshold applies to the raw value, not to its position between minimum
                // and maximum.
                return value >= 0.5f ? 1f : 0f;
            // Example: range 0–10 with skew 0.5 and value 2.5 gives linear 0.25, and 0.25^0.5 =
            // 0.5; going back, 0.5^2 = 0.25 gives 2.5 again.
            case SKEWED: {
                float linear = clampNormalised(
                        (value - minimum) / (maximum - minimum)
                );
                return clampNormalised((float) Math.pow(linear, skew));
            }
            case LINEAR:
            default:
                return clampNormalised((value - minimum) / (maximum - minimum));
        }
    }

    public float valueFromNormalised(float normalised) {
        float safe = clampNormalised(normalised);
        switch (scale) {
            case BOOLEAN:
                return safe >= 0.5f ? 1f : 0f;
            case SKEWED:
                safe = (float) Math.pow(safe, 1f / skew);
                // falls through to the linear mapping
            case LINEAR:
            default:
                return minimum + safe * (maximum - minimum);
        }
    }
}
