/*
 * A check-box action that mirrors and sets the player's audio mute, enabled only when the player
 * has audio.
 */
package ch.welrorel.javie.app.player;

import org.eclipse.jface.action.Action;

public class PlayerMuteAction extends Action {

	private final MediaPlayer _player;

	public PlayerMuteAction(MediaPlayer player) {
		super("ミュート", AS_CHECK_BOX);
		_player = player;
		setToolTipText("音声をミュートする");
		setChecked(player.isAudioMuted());
		setEnabled(player.hasAudio());
	}

	@Override
	public void run() {
		_player.setAudioMuted(isChecked());
	}
}
