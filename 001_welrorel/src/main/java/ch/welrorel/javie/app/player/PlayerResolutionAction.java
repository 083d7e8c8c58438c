package ch.welrorel.javie.app.player;

import ch.welrorel.javie.api.Resolution;

/**
 * The resolution the player renders at: automatic (lowered while playback lags), or fixed.
 */
public class PlayerResolutionAction extends PlayerMenuAction<Resolution> {

	public PlayerResolutionAction(MediaPlayer player) {
		super("解像度",
				new String[] { "自動", "フル画質", "1/2 画質", "1/3 画質", "1/4 画質" },
				new Resolution[] { null, Resolution.FULL, Resolution.HALF, Resolution.ONETHIRD, Resolution.QUARTER },
				player::getVideoResolution, player::setVideoResolution);
		setEnabled(player.hasVideo());
	}
}
