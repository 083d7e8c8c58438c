package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;

import net.arnx.jsonic.JSONHint;

public class CompositionItemImpl extends AbstractItem implements CompositionItem {

	private Composition _composition;

	private String _compositionId;

	@JSONHint(ignore = true)
	public Composition getComposition() {
		return _composition;
	}

	public void setComposition(Composition composition) {
		_composition = composition;
		_compositionId = composition.getId();
	}

	public String getCompositionId() {
		return _compositionId;
	}

	public void setCompositionId(String compositionId) {
		_compositionId = compositionId;
	}

	/**
	 * None yet: the render issue gives the input that renders the composition.
	 */
	@JSONHint(ignore = true)
	public MediaInput getMediaInput() {
		return null;
	}

	@Override
	public void afterDecode(Project p) throws ProjectDecodeException {
		super.afterDecode(p);
		_composition = p.getComposition(_compositionId);
		if (_composition == null) {
			throw new ProjectDecodeException("no composition of id " + _compositionId);
		}
	}

}
