/*
 * Abstract 2D vector holder whose subclasses supply the current Vec2d and the Vec2d at a given
 * time.
 */
package ch.welrorel.javie.core.exprelems;

import ch.welrorel.javie.api.Vec2d;

public abstract class Vec2dProperty {
    public abstract Vec2d getValue();
    public abstract Vec2d valueAtTime(double time);

    public double getX() {
        return getValue().x;
    }
    public double getY() {
        return getValue().y;
    }

    @Override
    public String toString() {
        // Read once so that both parts come from the same vector, joined with a comma and no
        // space.
        Vec2d vec = getValue();
        return vec.x + "," + vec.y;
    }
}
