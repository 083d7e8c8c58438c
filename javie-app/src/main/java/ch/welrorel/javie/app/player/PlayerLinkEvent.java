package ch.welrorel.javie.app.player;

import ch.welrorel.javie.api.Time;

import java.util.EventObject;

/**
 * The current time of a player or a view linked to players. While a user drags a time control,
 * its events are scrubbing ones (a playing player pauses) and the last one, at the release, is
 * endScrubbing (the player resumes).
 */
public class PlayerLinkEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public final Time time;

	private final boolean _scrubbing;

	private final boolean _endScrubbing;

	public PlayerLinkEvent(Object source, Time time) {
		this(source, time, false, false);
	}

	public PlayerLinkEvent(Object source, Time time, boolean scrubbing, boolean endScrubbing) {
		super(source);
		this.time = time;
		_scrubbing = scrubbing;
		_endScrubbing = endScrubbing;
	}

	public boolean isScrubbing() {
		return _scrubbing;
	}

	public boolean isEndScrubbing() {
		return _endScrubbing;
	}

}
