/*
 * Supplies the top rows of the layer composition tree: a layer row shows the layer's name and its
 * in and out points as time codes. Its child rows are made on first request and kept, so each
 * later call hands back the same objects. It ends the chain of parents: it holds the project
 * manager and the current-time supplier that child rows reach through their parent's
 * getProjectManager and getCurrentTime. Effect rows take their label and their property rows from
 * the descriptor that EffectRegistry gives for the effect's type.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectDescriptor;
import ch.welrorel.javie.core.EffectableLayer;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.PropertyDescriptor;
import ch.welrorel.javie.core.TimeCode;
import ch.welrorel.javie.core.Util;
import ch.welrorel.javie.core.services.EffectRegistry;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * The row of a layer (column 1: its in and out point), a top row of the view's tree: its children
 * are the camera's transform and options for a camera, and a row per effect with its properties.
 */
public class LayerElement extends Element {

	public final Layer layer;

	private Element[] _cameraRows;

	/**
	 * Keyed by identity, so each Effect object keeps its own row across calls even if two effects
	 * are equal.
	 */
	private final Map<Effect, EffectElement> _effectRows = new IdentityHashMap<Effect, EffectElement>();

	private final ProjectManager _projectManager;

	private final Supplier<Time> _currentTime;

	public LayerElement(TreeViewer viewer, ProjectManager pm, Supplier<Time> currentTime, Layer layer) {
		// The null parent ends the chain, which is why getProjectManager and getCurrentTime are
		// overridden here rather than asking a parent.
		super(null, viewer);
		this.layer = layer;
		_projectManager = pm;
		_currentTime = currentTime;
	}

	@Override
	public String getColumnText(int columnIndex) {
		// Column 0 gives the name; any column other than 0 and 1 gives null, an empty cell.
		if (columnIndex != 1)
			return (columnIndex == 0) ? layer.getName() : null;
		// Time codes are counted in the frame duration of what checkLayer returns for this layer.
		Time frameDuration = _projectManager.checkLayer(layer).getFrameDuration();
		return TimeCode.toTimeCode(layer.getInPoint(), frameDuration) + " - " + TimeCode.toTimeCode(layer.getOutPoint(), frameDuration);
	}

	@Override
	public boolean hasChildren() {
		// Builds the whole child list to answer; this stays cheap because the camera and effect
		// rows are cached.
		return getChildren().length > 0;
	}

	@Override
	public Element[] getChildren() {
		List<Element> children = Util.newList();
		if (layer instanceof CameraLayer) {
			// The camera rows are made once, so the viewer sees the same row objects on each
			// refresh and keeps their expanded state.
			if (_cameraRows == null)
				_cameraRows = new Element[] { new CameraTransformElement(this), new CameraOptionsElement(this) };
			children.addAll(java.util.Arrays.asList(_cameraRows));
		}
		if (layer instanceof EffectableLayer) {
			// Camera rows come first, then one row per effect in the order getEffects gives.
			for (Effect effect : ((EffectableLayer) layer).getEffects()) {
				EffectElement row = _effectRows.get(effect);
				if (row == null)
					_effectRows.put(effect, row = new EffectElement(this, effect));
				children.add(row);
			}
		}
		return children.toArray(new Element[children.size()]);
	}

	@Override
	public ProjectManager getProjectManager() {
		return _projectManager;
	}

	@Override
	public Time getCurrentTime() {
		// Asked on every call, so values follow the view's time as it moves.
		return _currentTime.get();
	}

	/**
	 * The row of an effect, named by its effect descriptor, with a row per property of it.
	 */
	public static class EffectElement extends Element {

		public final Effect effect;

		private Element[] _children;

		EffectElement(LayerElement parent, Effect effect) {
			super(parent);
			this.effect = effect;
		}

		private EffectDescriptor getEffectDescriptor() {
			// Looked up on every call and may be null when no descriptor is registered for the
			// type.
			return InjectorHolder.getInjector().getInstance(EffectRegistry.class).getEffectDescriptor(effect.getType());
		}

		@Override
		public String getColumnText(int columnIndex) {
			if (columnIndex != 0)
				return null;
			EffectDescriptor ed = getEffectDescriptor();
			// Without a descriptor, the raw type string is shown instead of a label.
			return (ed != null) ? ed.getLabel() : effect.getType();
		}

		@Override
		public boolean hasChildren() {
			return getChildren().length > 0;
		}

		@Override
		public Element[] getChildren() {
			// Built once: a descriptor registered later adds no rows, and when there is no
			// descriptor the empty array is kept.
			if (_children == null) {
				EffectDescriptor ed = getEffectDescriptor();
				List<Element> children = Util.newList();
				if (ed != null) {
					// The cast holds because the constructor accepts only a LayerElement parent.
					for (PropertyDescriptor pd : ed.getPropertyDescriptors())
						children.add(new LayerAnimatableValueElement(this, ((LayerElement) parent).layer, effect,
								pd.getName(), pd.getLabel(), null));
				}
				_children = children.toArray(new Element[children.size()]);
			}
			return _children;
		}
	}

}
