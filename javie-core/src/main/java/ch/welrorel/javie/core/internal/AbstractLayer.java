/*
 * Holds a layer's name, its start, in and out times and its parent's id. All three times begin at
 * zero, time value 0 in scale 1, until set. afterDecode receives the decoded project and
 * composition but does nothing here.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;

public abstract class AbstractLayer extends AbstractElement implements Layer {

	private static final Time TIME0 = new Time(0, 1);

	private String _name;

	private Time _startTime = TIME0;

	private Time _inPoint = TIME0;

	private Time _outPoint = TIME0;

	/**
	 * Kept only as an id; unlike AbstractItem, nothing here resolves it to a layer.
	 */
	private String _parentId;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public Time getStartTime() {
		return _startTime;
	}

	public void setStartTime(Time startTime) {
		_startTime = startTime;
	}

	public Time getInPoint() {
		return _inPoint;
	}

	public void setInPoint(Time inPoint) {
		_inPoint = inPoint;
	}

	public Time getOutPoint() {
		return _outPoint;
	}

	public void setOutPoint(Time outPoint) {
		_outPoint = outPoint;
	}

	public String getParentId() {
		return _parentId;
	}

	public void setParentId(String parentId) {
		_parentId = parentId;
	}

	public void afterDecode(Project p, LayerComposition comp) throws ProjectDecodeException {
	}

}
