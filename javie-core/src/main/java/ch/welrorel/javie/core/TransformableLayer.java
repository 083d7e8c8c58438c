package ch.welrorel.javie.core;

/**
 * A layer with a transform: anchor point, position and scale (percent) in pixels, orientation and
 * rotations in degrees, opacity in percent. Only a 3D layer uses z and the X and Y rotations.
 */
public interface TransformableLayer extends Layer {

	public boolean isThreeD();

	public void setThreeD(boolean threeD);

	public AnimatableVec3d getAnchorPoint();

	public AnimatableVec3d getPosition();

	public AnimatableVec3d getScale();

	public AnimatableVec3d getOrientation();

	public AnimatableDouble getRotationX();

	public AnimatableDouble getRotationY();

	public AnimatableDouble getRotationZ();

	public AnimatableDouble getOpacity();

}
