package ch.welrorel.javie.core;

/**
 * A layer showing a media item (a solid, an image sequence, a composition ...).
 */
public interface MediaItemLayer extends TransformableLayer, ItemLayer<MediaItem>, EffectableLayer {

	public boolean isVideoEnabled();

	public void setVideoEnabled(boolean videoEnabled);

}
