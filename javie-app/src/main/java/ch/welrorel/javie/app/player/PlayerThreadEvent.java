package ch.welrorel.javie.app.player;

import ch.welrorel.javie.api.Time;

import java.util.EventObject;

/**
 * The time of the frame (or audio chunk) a player thread has just rendered or ended on.
 */
public class PlayerThreadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public final Time time;

	public PlayerThreadEvent(Object source, Time time) {
		super(source);
		this.time = time;
	}
}
