package ch.welrorel.javie.core;

/**
 * The camera of a composition. It looks from position at pointOfInterest; orientation and the
 * rotations (degrees) turn it further. zoom is the distance (pixels) from the camera at which the
 * composition's height fills the view, near and far clip.
 */
public interface CameraLayer extends Layer {

	public AnimatableVec3d getPointOfInterest();

	public AnimatableVec3d getPosition();

	public AnimatableVec3d getOrientation();

	public AnimatableDouble getRotationX();

	public AnimatableDouble getRotationY();

	public AnimatableDouble getRotationZ();

	public AnimatableDouble getZoom();

	public AnimatableDouble getNear();

	public AnimatableDouble getFar();

}
