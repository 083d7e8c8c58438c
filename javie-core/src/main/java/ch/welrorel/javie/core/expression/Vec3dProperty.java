/*
 * Adapts VectorProperty to Vec3d by converting values to and from x, y, z arrays, so the inherited
 * wiggle overloads apply per component.
 */
package ch.welrorel.javie.core.expression;

import ch.welrorel.javie.api.Vec3d;

public abstract class Vec3dProperty extends VectorProperty<Vec3d> {

	protected double[] toArray(Vec3d value) {
		return new double[] {value.x, value.y, value.z};
	}
	
	/**
	 * Reads only the first three entries, so a shorter array throws.
	 */
	protected Vec3d valueOf(double[] d) {
		return new Vec3d(d[0], d[1], d[2]);
	}

	public double getX() {return getValue().x;}

	public double getY() {return getValue().y;}

	public double getZ() {return getValue().z;}

	/**
	 * Prints as x,y,z with no spaces or brackets.
	 */
	public String toString() {
		Vec3d value = getValue();
		StringBuilder sb = new StringBuilder();
		sb.append(value.x).append(',');
		sb.append(value.y).append(',');
		sb.append(value.z);
		return sb.toString();
	}

}
