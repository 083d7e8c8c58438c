package ch.welrorel.javie.core.expression;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.exprelems.ColorProperty;
import ch.welrorel.javie.core.exprelems.Vec2dProperty;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Wrapper;

public final class ExpressionUtils {

	/**
	 * A JavaScript value as a Double, or as a double[] when it is an array (JavaScript or Java),
	 * a vector or a color (r, g, b, a), or a property element of one. Anything else goes through
	 * Context.toNumber.
	 */
	public static Object toDoubleOrDoubleArray(Object o) {
		if (o instanceof Wrapper) {
			o = ((Wrapper) o).unwrap();
		}
		if (o instanceof VectorProperty) {
			o = ((VectorProperty<?>) o).getValue();
		} else if (o instanceof Vec2dProperty) {
			o = ((Vec2dProperty) o).getValue();
		} else if (o instanceof ColorProperty) {
			o = ((ColorProperty) o).getValue();
		}
		if (o instanceof double[]) {
			return o;
		} else if (o instanceof Vec2d) {
			return new double[] { ((Vec2d) o).x, ((Vec2d) o).y };
		} else if (o instanceof Vec3d) {
			Vec3d v = (Vec3d) o;
			return new double[] { v.x, v.y, v.z };
		} else if (o instanceof Color) {
			Color c = (Color) o;
			return new double[] { c.r, c.g, c.b, c.a };
		} else if (o instanceof NativeArray) {
			NativeArray array = (NativeArray) o;
			double[] d = new double[(int) array.getLength()];
			for (int i = 0; i < d.length; i++) {
				d[i] = Context.toNumber(array.get(i, array));
			}
			return d;
		}
		return Context.toNumber(o);
	}

	private ExpressionUtils() {}

}
