/*
 * A camera layer: the spatial properties plus a point of interest, zoom and near and far values,
 * all animatable. ExpressionEngine.bind exposes them through their getters. The camera starts at
 * 0, 0, -1000, with point of interest at the origin, zoom 1000, near 10 and far 10000.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableVec3d;
import ch.welrorel.javie.core.CameraLayer;

public class CameraLayerImpl extends AbstractSpatialLayer implements CameraLayer {

	private AnimatableVec3d _pointOfInterest = new AnimatableVec3d(Vec3d.ZERO);

	private AnimatableDouble _zoom = new AnimatableDouble(1000d);

	private AnimatableDouble _near = new AnimatableDouble(10d);

	private AnimatableDouble _far = new AnimatableDouble(10000d);

	public CameraLayerImpl() {
		super(new Vec3d(0, 0, -1000));
	}

	public AnimatableVec3d getPointOfInterest() {
		return _pointOfInterest;
	}

	public void setPointOfInterest(AnimatableVec3d pointOfInterest) {
		_pointOfInterest = pointOfInterest;
	}

	public AnimatableDouble getZoom() {
		return _zoom;
	}

	public void setZoom(AnimatableDouble zoom) {
		_zoom = zoom;
	}

	public AnimatableDouble getNear() {
		return _near;
	}

	public void setNear(AnimatableDouble near) {
		_near = near;
	}

	public AnimatableDouble getFar() {
		return _far;
	}

	public void setFar(AnimatableDouble far) {
		_far = far;
	}

}
