package ch.welrorel.javie.app.player;

import java.util.EventListener;

/**
 * Linked players and views tell each other their current time.
 */
public interface PlayerLinkListener extends EventListener {

	public void handlePlayerLinkEvent(PlayerLinkEvent event);

}
