/*
 * Setters replace the whole animatable object, not its value. ExpressionEngine binds properties by
 * object identity, so a property replaced after a composition is prepared is not bound until the
 * composition is prepared again.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableVec3d;

/**
 * The position and rotation properties that transformable layers and cameras both have.
 */
public abstract class AbstractSpatialLayer extends AbstractLayer {

	/**
	 * Has no field default: the constructor builds it from the subclass's starting point, e.g. 0,
	 * 0, -1000 for a camera.
	 */
	private AnimatableVec3d _position;

	private AnimatableVec3d _orientation = new AnimatableVec3d(Vec3d.ZERO);

	private AnimatableDouble _rotationX = new AnimatableDouble(0d);

	private AnimatableDouble _rotationY = new AnimatableDouble(0d);

	private AnimatableDouble _rotationZ = new AnimatableDouble(0d);

	protected AbstractSpatialLayer(Vec3d position) {
		_position = new AnimatableVec3d(position);
	}

	/**
	 * ExpressionEngine.bind finds getters like this one by name and return type, so this property
	 * becomes the layer member "position".
	 */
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

}
