/*
 * Adds an anchor point, a scale and an opacity, all animatable, plus a 3D switch. Every such layer
 * starts at the origin, with scale 100 on each axis and opacity 100. The switch is a plain boolean
 * read through isThreeD, so ExpressionEngine.bind, which takes only get methods returning
 * animatable values, does not expose it to expressions.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableVec3d;
import ch.welrorel.javie.core.TransformableLayer;

public abstract class AbstractTransformableLayer extends AbstractSpatialLayer implements TransformableLayer {

	private boolean _threeD;

	private AnimatableVec3d _anchorPoint = new AnimatableVec3d(Vec3d.ZERO);

	private AnimatableVec3d _scale = new AnimatableVec3d(new Vec3d(100, 100, 100));

	private AnimatableDouble _opacity = new AnimatableDouble(100d);

	protected AbstractTransformableLayer() {
		super(Vec3d.ZERO);
	}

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

	public AnimatableVec3d getScale() {
		return _scale;
	}

	public void setScale(AnimatableVec3d scale) {
		_scale = scale;
	}

	public AnimatableDouble getOpacity() {
		return _opacity;
	}

	public void setOpacity(AnimatableDouble opacity) {
		_opacity = opacity;
	}

}
