package ch.welrorel.javie.app.player;

import org.eclipse.jface.action.Action;

/**
 * Shows the information overlay (size, frame, time code, FPS) over the player's video.
 */
public class PlayerInfoAction extends Action {

	private final MediaPlayer _player;

	public PlayerInfoAction(MediaPlayer player) {
		super("情報", AS_CHECK_BOX);
		_player = player;
		setToolTipText("情報を表示する");
		setChecked(player.isShowInfo());
		setEnabled(player.hasVideo());
	}

	@Override
	public void run() {
		_player.setShowInfo(isChecked());
	}
}
