package ch.welrorel.javie.app.player;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The zoom of the player's video: fitted to the view, or a fixed scale.
 */
public class PlayerZoomAction extends PlayerMenuAction<Double> {

	public PlayerZoomAction(final MediaPlayer player) {
		super("ズーム",
				new String[] { "全体表示", "25%", "50%", "100%", "200%", "400%" },
				new Double[] { 0.0, 0.25, 0.5, 1.0, 2.0, 4.0 },
				new Supplier<Double>() {
					@Override
					public Double get() {
						return player.getVideoZoom();
					}
				}, new Consumer<Double>() {
					@Override
					public void accept(Double zoom) {
						player.setVideoZoom(zoom);
					}
				});
		setEnabled(player.hasVideo());
	}
}
