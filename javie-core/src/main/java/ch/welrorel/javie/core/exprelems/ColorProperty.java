/*
 * Abstract colour holder whose subclasses supply the current Color and the Color at a given time.
 * Every component getter and toString work only from getValue().
 */
package ch.welrorel.javie.core.exprelems;

import ch.welrorel.javie.api.Color;

public abstract class ColorProperty {
    public abstract Color getValue();
    public abstract Color valueAtTime(double time);

    /**
     * Each getter calls getValue() anew instead of keeping one Color, so it reads whatever the
     * subclass returns at that call.
     */
    public double getR() {
        return getValue().r;
    }
    public double getG() {
        return getValue().g;
    }
    public double getB() {
        return getValue().b;
    }
    public double getA() {
        return getValue().a;
    }
    public double getRawRed() {
        return getValue().rawRed;
    }
    public double getRawGreen() {
        return getValue().rawGreen;
    }
    public double getRawBlue() {
        return getValue().rawBlue;
    }
    public double getRawAlpha() {
        return getValue().rawAlpha;
    }

    @Override
    public String toString() {
        // Fetched once so that all four parts of the text come from the same Color; the raw fields
        // are left out.
        Color value = getValue();
        return value.r + "," + value.g + "," + value.b + "," + value.a;
    }
}
