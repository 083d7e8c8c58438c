package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableVec3d;
import ch.welrorel.javie.core.CameraLayer;

public class CameraLayerImpl extends AbstractLayer implements CameraLayer {

	private AnimatableVec3d _pointOfInterest = new AnimatableVec3d(Vec3d.ZERO);

	private AnimatableVec3d _position = new AnimatableVec3d(new Vec3d(0, 0, -1000));

	private AnimatableVec3d _orientation = new AnimatableVec3d(Vec3d.ZERO);

	private AnimatableDouble _rotationX = new AnimatableDouble(0d);

	private AnimatableDouble _rotationY = new AnimatableDouble(0d);

	private AnimatableDouble _rotationZ = new AnimatableDouble(0d);

	private AnimatableDouble _zoom = new AnimatableDouble(1000d);

	private AnimatableDouble _near = new AnimatableDouble(10d);

	private AnimatableDouble _far = new AnimatableDouble(10000d);

	public AnimatableVec3d getPointOfInterest() {
		return _pointOfInterest;
	}

	public void setPointOfInterest(AnimatableVec3d pointOfInterest) {
		_pointOfInterest = pointOfInterest;
	}

	public AnimatableVec3d getPosition() {
		return _position;
	}

	public void setPosition(AnimatableVec3d position) {
		_position = position;
	}

	public AnimatableVec3d getOrientation() {
		return _orientation;
	}

	public void setOrientation(AnimatableVec3d orientation) {
		_orientation = orientation;
	}

	public AnimatableDouble getRotationX() {
		return _rotationX;
	}

	public void setRotationX(AnimatableDouble rotationX) {
		_rotationX = rotationX;
	}

	public AnimatableDouble getRotationY() {
		return _rotationY;
	}

	public void setRotationY(AnimatableDouble rotationY) {
		_rotationY = rotationY;
	}

	public AnimatableDouble getRotationZ() {
		return _rotationZ;
	}

	public void setRotationZ(AnimatableDouble rotationZ) {
		_rotationZ = rotationZ;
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
