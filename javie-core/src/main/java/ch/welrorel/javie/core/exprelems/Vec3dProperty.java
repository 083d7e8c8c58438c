/*
 * Abstract 3D vector holder whose subclasses supply the current Vec3d and the Vec3d at a given
 * time.
 */
package ch.welrorel.javie.core.exprelems;

import ch.welrorel.javie.api.Vec3d;

public abstract class Vec3dProperty {
    public abstract Vec3d getValue();
    public abstract Vec3d valueAtTime(double time);

    public double getX() {
        return getValue().x;
    }
    public double getY() {
        return getValue().y;
    }
    public double getZ() {
        return getValue().z;
    }

    @Override
    public String toString() {
        // Read once so that all three parts come from the same vector, joined as x,y,z with no
        // spaces.
        Vec3d vec = getValue();
        return vec.x + "," + vec.y + "," + vec.z;
    }
}
