package ch.welrorel.javie.app.player;

import java.util.EventListener;

/**
 * Called on the player thread (VideoCanvas or AudioThread).
 */
public interface PlayerThreadListener extends EventListener {

	public void threadRender(PlayerThreadEvent event);

	/**
	 * Playback reached the end of the media (a still image: once, after its frame).
	 */
	public void threadEndOfDuration(PlayerThreadEvent event);
}
