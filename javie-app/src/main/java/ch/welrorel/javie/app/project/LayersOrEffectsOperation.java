/*
 * Removes, duplicates or splits a selection by replaying a list of entries built once in the
 * constructor from the composition's layer list and from each effectable layer's effect list.
 * Remove takes each entry out at its index, and insert puts it back at its index. Undo runs the
 * opposite of execute, so one entry list serves both directions. For duplicate and split, the
 * copies are made once up front by encoding and decoding through the manager. The project pass
 * inserts those stored copies, and the shadow pass inserts fresh copies of them, so the two trees
 * hold separate objects. Split also moves the originals' out points, whose old values are kept in
 * _oldOutPoints.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectableLayer;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.Util;
import ch.welrorel.javie.core.internal.AbstractLayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.commands.ExecutionException;

/**
 * Removes layers of a composition or effects of its layers, or inserts a copy of each right after
 * it (a copied layer gets a new id): remove, duplicate, and split at a time, where the copy
 * starts and its original now ends.
 */
public class LayersOrEffectsOperation extends ProjectOperation {

	/**
	 * A layer or an effect (of the layer layerId, null for a layer) and its index once inserted.
	 */
	private static class Entry {
		/**
		 * Null when the element is a layer in the composition's layer list.
		 */
		final String layerId;
		/**
		 * For remove, the element's position before anything is removed. For insert, the position
		 * the element occupies once every earlier entry of the same list is in place.
		 */
		final int index;
		final Object element;

		Entry(String layerId, int index, Object element) {
			this.layerId = layerId;
			this.index = index;
			this.element = element;
		}
	}

	private final String _compId;

	/**
	 * True for duplicate and split. It also decides whether execute inserts and undo removes, or
	 * the other way round.
	 */
	private final boolean _insert;

	/**
	 * Non-null only for split.
	 */
	private final Time _splitTime;

	/**
	 * In ascending index per list, the lists one after another.
	 */
	private final List<Entry> _entries = Util.newList();

	/**
	 * The out point each split original had before, keyed by layer id, which undo restores.
	 */
	private final Map<String, Time> _oldOutPoints = Util.newMap();

	public static LayersOrEffectsOperation remove(ProjectManager pm, LayerComposition comp, Collection<?> layersOrEffects) {
		return new LayersOrEffectsOperation(pm, comp, layersOrEffects, false, null, "削除");
	}

	public static LayersOrEffectsOperation duplicate(ProjectManager pm, LayerComposition comp, Collection<?> layersOrEffects) {
		return new LayersOrEffectsOperation(pm, comp, layersOrEffects, true, null, "複製");
	}

	/**
	 * A layer is split at a time after its in point and before its out point.
	 */
	public static boolean canSplit(Layer layer, Time time) {
		// Both bounds are strict. A layer from 0 to 10 cannot be split at 0 or at 10, only
		// strictly between them.
		return time.after(layer.getInPoint()) && time.before(layer.getOutPoint());
	}

	public static LayersOrEffectsOperation split(ProjectManager pm, LayerComposition comp, Collection<Layer> layers, Time time) {
		return new LayersOrEffectsOperation(pm, comp, layers, true, time, "レイヤーの分割");
	}

	private LayersOrEffectsOperation(ProjectManager pm, LayerComposition comp, Collection<?> layersOrEffects,
			boolean insert, Time splitTime, String label) {
		super(pm, label);
		// Throws IllegalArgumentException when the composition is not the project's own instance.
		pm.checkComposition(comp);
		_compId = comp.getId();
		_insert = insert;
		_splitTime = splitTime;
		try {
			// Layers go first and then each layer's effects, which gives the entry order that
			// remove walks backwards and fire pairs with by position.
			collect(null, comp.getLayers(), layersOrEffects);
			for (Layer layer : comp.getLayers()) {
				if (layer instanceof EffectableLayer)
					collect(layer.getId(), ((EffectableLayer) layer).getEffects(), layersOrEffects);
			}
		} catch (ProjectDecodeException e) {
			// Only copying can throw ProjectDecodeException here.
			throw new JavieRuntimeException(e);
		}
	}

	private void collect(String layerId, List<?> list, Collection<?> selected) throws ProjectDecodeException {
		// Counts the copies already placed in this list, each of which shifts every later original
		// down by one.
		int copies = 0;
		for (int i = 0; i < list.size(); ++i) {
			Object element = list.get(i);
			// The selection is matched with contains, so elements outside this list are skipped.
			if (!selected.contains(element))
				continue;
			if (!_insert) {
				_entries.add(new Entry(layerId, i, element));
				continue;
			}
			Object copy = copy(element);
			// Only layer copies get a fresh random id; effect copies keep whatever decoding gives
			// them.
			if (copy instanceof AbstractLayer)
				((AbstractLayer) copy).setId(UUID.randomUUID().toString());
			// The copy starts at the split time. The original is not shortened here but in
			// setSplitTimes when the operation runs, so its current out point is saved for undo.
			if (_splitTime != null) {
				((Layer) copy).setInPoint(_splitTime);
				_oldOutPoints.put(((Layer) element).getId(), ((Layer) element).getOutPoint());
			}
			// With originals selected at 1 and 3, the first copy goes to 2 (1+1). The original at
			// 3 has then moved to 4, so its copy goes to 5 (3+2).
			_entries.add(new Entry(layerId, i + (++copies), copy));
		}
	}

	private Object copy(Object element) throws ProjectDecodeException {
		if (element instanceof Layer)
			return _projectManager.copy(element, Layer.class);
		return _projectManager.copy(element, Effect.class);
	}

	@Override
	protected void executeOrRedo(ProjectManager pm, Project project) throws ExecutionException {
		if (_insert)
			insert(pm, project);
		else
			remove(pm, project);
	}

	@Override
	protected void undo(ProjectManager pm, Project project) throws ExecutionException {
		if (_insert)
			remove(pm, project);
		else
			insert(pm, project);
	}

	private void insert(ProjectManager pm, Project project) throws ExecutionException {
		LayerComposition comp = (LayerComposition) project.getComposition(_compId);
		List<Object> elements = Util.newList();
		try {
			for (Entry e : _entries) {
				// the shadow gets copies (with the same ids)
				Object element = (pm != null) ? e.element : copy(e.element);
				// Links the element to this project and composition before it joins the list.
				if (element instanceof Layer)
					((Layer) element).afterDecode(project, comp);
				else
					((Effect) element).afterDecode(project);
				// Entries come in ascending index per list, so each add lands at its final place
				// after the earlier adds have shifted the list.
				list(comp, e).add(e.index, element);
				elements.add(element);
			}
		} catch (ProjectDecodeException ex) {
			throw new ExecutionException("cannot copy the layer or effect", ex);
		}
		// The originals are shortened to the split time only once their copies are in.
		setSplitTimes(pm, comp, true);
		fire(pm, comp, elements, true);
	}

	private void remove(ProjectManager pm, Project project) {
		LayerComposition comp = (LayerComposition) project.getComposition(_compId);
		List<Object> elements = Util.newList();
		// Walking backwards keeps the lower indices still to be removed valid. Adding at the front
		// keeps the removed elements in entry order, which fire relies on.
		for (int i = _entries.size() - 1; i >= 0; --i) {
			Entry e = _entries.get(i);
			elements.add(0, list(comp, e).remove(e.index));
		}
		fire(pm, comp, elements, false);
		setSplitTimes(pm, comp, false);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(LayerComposition comp, Entry e) {
		if (e.layerId == null)
			return (List<Object>) (List<?>) comp.getLayers();
		// The layer is looked up in the composition passed in, so on the shadow pass the shadow's
		// own effect list is changed.
		return (List<Object>) (List<?>) ((EffectableLayer) findLayer(comp, e.layerId)).getEffects();
	}

	private static Layer findLayer(LayerComposition comp, String id) {
		for (Layer layer : comp.getLayers()) {
			if (layer.getId().equals(id))
				return layer;
		}
		throw new IllegalStateException("no such layer: " + id);
	}

	/**
	 * Split: the originals end at the split time (split true), or where they ended before.
	 */
	private void setSplitTimes(ProjectManager pm, LayerComposition comp, boolean split) {
		// Remove and duplicate leave the out points alone.
		if (_splitTime == null)
			return;
		List<Layer> layers = Util.newList();
		for (Map.Entry<String, Time> e : _oldOutPoints.entrySet()) {
			Layer layer = findLayer(comp, e.getKey());
			layer.setOutPoint(split ? _splitTime : e.getValue());
			layers.add(layer);
		}
		if (pm != null)
			pm.fireProjectEvent(ProjectEvent.createLayerTimesChangeEvent(pm, comp, layers));
	}

	private void fire(ProjectManager pm, LayerComposition comp, List<Object> elements, boolean added) {
		if (pm == null || elements.isEmpty())
			return;
		// The first element decides the kind of event for the whole list.
		if (elements.get(0) instanceof Layer) {
			@SuppressWarnings("unchecked")
			List<Layer> layers = (List<Layer>) (List<?>) elements;
			pm.fireProjectEvent(added ? ProjectEvent.createLayersAddEvent(pm, comp, layers)
					: ProjectEvent.createLayersRemoveEvent(pm, comp, layers));
			return;
		}
		Object[][] data = new Object[elements.size()][];
		for (int i = 0; i < data.length; ++i) {
			// elements and _entries are both in entry order, so row i pairs the i-th entry's layer
			// and index with the i-th element.
			Entry e = _entries.get(i);
			data[i] = new Object[] { findLayer(comp, e.layerId), e.index, elements.get(i) };
		}
		pm.fireProjectEvent(added ? ProjectEvent.createEffectsAddEvent(pm, comp, data)
				: ProjectEvent.createEffectsRemoveEvent(pm, comp, data));
	}

}
