/*
 * Links an item to a composition that is saved by id and gives its frames through a
 * CompositionInput. That input is made on first use from the injected render context and render
 * support. setComposition keeps the id in step. afterDecode first resolves the parent folder, then
 * turns the id back into the composition and fails when the project has none of that id.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;

import net.arnx.jsonic.JSONHint;

public class CompositionItemImpl extends AbstractItem implements CompositionItem {

	private Composition _composition;

	private String _compositionId;

	/**
	 * Set by injection, not by the constructor, so the item must come from the injector before
	 * getMediaInput is first called.
	 */
	@Inject
	private RenderContext _context;

	@Inject
	private IVideoRenderSupport _support;

	private MediaInput _mediaInput;

	@JSONHint(ignore = true)
	public Composition getComposition() {
		return _composition;
	}

	public void setComposition(Composition composition) {
		_composition = composition;
		// composition must not be null, unlike setParent's folder.
		_compositionId = composition.getId();
	}

	public String getCompositionId() {
		return _compositionId;
	}

	public void setCompositionId(String compositionId) {
		_compositionId = compositionId;
	}

	@JSONHint(ignore = true)
	public MediaInput getMediaInput() {
		// Created once and then reused for the item's lifetime.
		if (_mediaInput == null) {
			_mediaInput = new CompositionInput(_context, _support, this);
		}
		return _mediaInput;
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
