package ch.welrorel.javie.core;

/**
 * What a layer is, whatever its interface: 3D, showing video.
 */
public final class LayerNature {

	/**
	 * True for a camera, and for a transformable layer switched to 3D.
	 */
	public static boolean isThreeD(Layer layer) {
		return (layer instanceof CameraLayer)
				|| (layer instanceof TransformableLayer && ((TransformableLayer) layer).isThreeD());
	}

	/**
	 * True for a layer that can show video (a media item layer).
	 */
	public static boolean isVideoNature(Layer layer) {
		return layer instanceof MediaItemLayer;
	}

	/**
	 * Switches a video layer's video on or off; other layers are left as they are.
	 */
	public static void setVideoEnabled(Layer layer, boolean enabled) {
		if (layer instanceof MediaItemLayer) {
			((MediaItemLayer) layer).setVideoEnabled(enabled);
		}
	}

	private LayerNature() {}

}
