package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableVec3d;
import ch.welrorel.javie.core.TransformableLayer;

public abstract class AbstractTransformableLayer extends AbstractLayer implements TransformableLayer {

	private boolean _threeD;

	private AnimatableVec3d _anchorPoint = new AnimatableVec3d(Vec3d.ZERO);

	private AnimatableVec3d _position = new AnimatableVec3d(Vec3d.ZERO);

	private AnimatableVec3d _scale = new AnimatableVec3d(new Vec3d(100, 100, 100));

	private AnimatableVec3d _orientation = new AnimatableVec3d(Vec3d.ZERO);

	private AnimatableDouble _rotationX = new AnimatableDouble(0d);

	private AnimatableDouble _rotationY = new AnimatableDouble(0d);

	private AnimatableDouble _rotationZ = new AnimatableDouble(0d);

	private AnimatableDouble _opacity = new AnimatableDouble(100d);

	public boolean isThreeD() {
		return _threeD;
	}

	public void setThreeD(boolean threeD) {
		_threeD = threeD;
	}

	public AnimatableVec3d getAnchorPoint() {
		return _anchorPoint;
	}

	public void setAnchorPoint(AnimatableVec3d anchorPoint) {
		_anchorPoint = anchorPoint;
	}

	public AnimatableVec3d getPosition() {
		return _position;
	}

	public void setPosition(AnimatableVec3d position) {
		_position = position;
	}

	public AnimatableVec3d getScale() {
		return _scale;
	}

	public void setScale(AnimatableVec3d scale) {
		_scale = scale;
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

	public AnimatableDouble getOpacity() {
		return _opacity;
	}

	public void setOpacity(AnimatableDouble opacity) {
		_opacity = opacity;
	}

}
