package ch.welrorel.javie.app.player;

import org.eclipse.jface.action.Action;

/**
 * Pins the player: its checked state is the view's pinned state.
 */
public class PlayerPinAction extends Action {

	public PlayerPinAction() {
		super("ピン", AS_CHECK_BOX);
		setToolTipText("プレーヤーを固定する");
	}
}
