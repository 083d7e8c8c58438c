package ch.welrorel.javie.core;

import ch.welrorel.javie.api.Time;

/**
 * A layer of a layer composition. Its times are composition times: the layer's own time 0 is at
 * startTime, and it is shown from inPoint up to (not including) outPoint.
 */
public interface Layer {

	/**
	 * A unique id; copies made by encoding and decoding keep it.
	 */
	public String getId();

	public String getName();

	public void setName(String name);

	public Time getStartTime();

	public void setStartTime(Time startTime);

	public Time getInPoint();

	public void setInPoint(Time inPoint);

	public Time getOutPoint();

	public void setOutPoint(Time outPoint);

	/**
	 * The id of the parent layer whose transform this layer follows, or null.
	 */
	public String getParentId();

	public void setParentId(String parentId);

	/**
	 * Links a decoded layer (or a copy made by encoding and decoding) to the project and the
	 * composition it is in: its item, its effects.
	 */
	public void afterDecode(Project p, LayerComposition comp) throws ProjectDecodeException;

}
