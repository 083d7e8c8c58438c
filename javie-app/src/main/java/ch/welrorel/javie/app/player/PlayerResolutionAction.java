/*
 * Gives PlayerMenuAction five resolution choices whose labels and values line up by index, and
 * reads and writes the player's video resolution through them.
 */
package ch.welrorel.javie.app.player;

import ch.welrorel.javie.api.Resolution;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The resolution the player renders at: automatic (lowered while playback lags), or fixed.
 */
public class PlayerResolutionAction extends PlayerMenuAction<Resolution> {

	public PlayerResolutionAction(final MediaPlayer player) {
		// The null value is the automatic choice; it is checked when the player reports a null
		// resolution.
		super("解像度",
				new String[] { "自動", "フル画質", "1/2 画質", "1/3 画質", "1/4 画質" },
				new Resolution[] { null, Resolution.FULL, Resolution.HALF, Resolution.ONETHIRD, Resolution.QUARTER },
				new Supplier<Resolution>() {
					@Override
					public Resolution get() {
						return player.getVideoResolution();
					}
				}, new Consumer<Resolution>() {
					@Override
					public void accept(Resolution resolution) {
						player.setVideoResolution(resolution);
					}
				});
		// Disabled when the player has no video.
		setEnabled(player.hasVideo());
	}
}
