/*
 * Defines the event objects a ProjectManager sends when a project changes, plus static helpers
 * that read their payloads back. Each factory fills a fixed set of fields: a Type, an untyped data
 * payload, an optional composition, layer, effect index and property name. Many factories first
 * pass their arguments through the manager's check methods, so a failing check throws before any
 * event is built. The shape of data depends on the type: a single Item, a two-element array of
 * item sets, a set of layers, or arrays handed in by the caller. The getters switch on the type to
 * cast data back, and throw for any type they do not handle.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.app.PropertyUtil;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectableLayer;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.ItemLayer;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProjectEvent extends EventObject
{
	private static final long serialVersionUID = 4412699553814727247L;

	/**
	 * The type decides which of the fields below carry meaning and what runtime shape data has.
	 */
	public enum Type
	{
		PROJECT_INITIALIZE,
		PROJECT_DISPOSE,
		DIRTY_CHANGE,
		FILE_CHANGE,
		ITEM_NAME_CHANGE,
		ITEM_UPDATE,
		ITEMS_ADD,
		ITEMS_REMOVE,
		ITEMS_REPARENT,
		COMPOSITION_SETTINGS_CHANGE,
		COMPOSITION_PROPERTY_CHANGE,
		LAYER_PROPERTY_CHANGE,
		LAYER_ITEM_CHANGE,
		LAYERS_ADD,
		LAYERS_REMOVE,
		LAYERS_REORDER,
		TEXT_ANIMATORS_ADD,
		TEXT_ANIMATORS_REMOVE,
		TA_SELECTORS_ADD,
		TA_SELECTORS_REMOVE,
		TA_PROPERTIES_ADD,
		TA_PROPERTIES_REMOVE,
		EFFECT_PROPERTY_CHANGE,
		EFFECTS_ADD,
		EFFECTS_REMOVE,
		LAYER_EXPRESSION_CHANGE,
		EFFECT_EXPRESSION_CHANGE,
		EXPRESSIONS_ADD,
		EXPRESSIONS_REMOVE,
		LAYER_TIMES_CHANGE,
		KEYFRAMES_CHANGE,
		LAYER_SLIP_EDIT,
		SHADOW_OPERATION_EXECUTION
	}

	public final Type                   type;
	/**
	 * Null for project-level, composition, property and expression-change events; otherwise its
	 * class depends on type, so read it through the static getters where one exists.
	 */
	public final Object                 data;
	public final Composition            composition;
	public final Layer                  layer;
	/**
	 * -1 for every type except EFFECT_PROPERTY_CHANGE and EFFECT_EXPRESSION_CHANGE, where it
	 * indexes the layer's effect list.
	 */
	public final int                    effectIndex;
	/**
	 * Name of the changed property; null unless the factory takes a property argument.
	 */
	public final String                 property;

	protected ProjectEvent(ProjectManager pm, Type type, Object data, Composition comp, Layer layer, int effectIndex,
				String property)
	{
		// The manager becomes the EventObject source, which is why getProjectManager can cast
		// source back.
		super(pm);

		this.type = type;
		this.data = data;
		this.composition = comp;
		this.layer = layer;
		this.effectIndex = effectIndex;
		this.property = property;
	}

	public ProjectManager getProjectManager()
	{
		return (ProjectManager) source;
	}

	@Override
	public String toString()
	{
		// effectIndex and property are left out of the text.
		return String.format("ProjectEvent {type=%s data=%s projectManager=%s composition=%s layer=%s}", type, data,
					getProjectManager(), composition, layer);
	}

	/********* project **********/

	public static ProjectEvent createProjectInitializeEvent(ProjectManager pm)
	{
		// Project-level events carry no payload, so listeners must read the new state from the
		// manager.
		return new ProjectEvent(pm, Type.PROJECT_INITIALIZE, null, null, null, -1, null);
	}

	public static ProjectEvent createProjectDisposeEvent(ProjectManager pm)
	{
		return new ProjectEvent(pm, Type.PROJECT_DISPOSE, null, null, null, -1, null);
	}

	public static ProjectEvent createDirtyChangeEvent(ProjectManager pm)
	{
		return new ProjectEvent(pm, Type.DIRTY_CHANGE, null, null, null, -1, null);
	}

	public static ProjectEvent createFileChangeEvent(ProjectManager pm)
	{
		return new ProjectEvent(pm, Type.FILE_CHANGE, null, null, null, -1, null);
	}

	/********* item **********/

	public static ProjectEvent createItemNameChangeEvent(ProjectManager pm, Item item)
	{
		// Any exception from checkItem propagates out of the factory, so no event is built for an
		// item it rejects.
		pm.checkItem(item);
		return new ProjectEvent(pm, Type.ITEM_NAME_CHANGE, item, null, null, -1, null);
	}

	public static ProjectEvent createItemUpdateEvent(ProjectManager pm, Item item)
	{
		pm.checkItem(item);
		return new ProjectEvent(pm, Type.ITEM_UPDATE, item, null, null, -1, null);
	}

	/**
	 * A null collection becomes an empty set. A Set is wrapped as a read-only view, so later
	 * changes the caller makes to that same set still show through. Any other collection is copied
	 * into a LinkedHashSet, which keeps first-occurrence order and drops duplicates; for example,
	 * the list [a, b, a] becomes {a, b}.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Set<T> toUnmodifiableSet(Collection<? extends T> c)
	{
		if (c == null)
		{
			return (Set<T>) Collections.emptySet();
		}
		else if (c instanceof Set)
		{
			return Collections.unmodifiableSet((Set<T>) c);
		}
		else
		{
			return Collections.unmodifiableSet(new LinkedHashSet<T>(c));
		}
	}

	private static void checkItems(ProjectManager pm, Collection<? extends Item> items)
	{
		// Null is skipped here, matching toUnmodifiableSet, which turns null into an empty set.
		if (items != null)
		{
			for (Item i : items)
			{
				pm.checkItem(i);
			}
		}
	}

	public static ProjectEvent createItemsAddEvent(ProjectManager pm, Collection<? extends Item> items,
				Collection<? extends Item> relatedItems)
	{
		checkItems(pm, items);
		checkItems(pm, relatedItems);

		// Index 0 holds the items and index 1 the related items; getItems and getRelatedItems read
		// exactly these positions.
		Object data = new Set<?>[] { toUnmodifiableSet(items), toUnmodifiableSet(relatedItems) };
		return new ProjectEvent(pm, Type.ITEMS_ADD, data, null, null, -1, null);
	}

	public static ProjectEvent createItemsRemoveEvent(ProjectManager pm, Collection<? extends Item> items,
				Collection<? extends Item> relatedItems)
	{
		checkItems(pm, relatedItems);

		Object data = new Set<?>[] { toUnmodifiableSet(items), toUnmodifiableSet(relatedItems) };
		return new ProjectEvent(pm, Type.ITEMS_REMOVE, data, null, null, -1, null);
	}

	public static ProjectEvent createItemsReparentEvent(ProjectManager pm, Collection<? extends Item> items,
				Collection<? extends Item> relatedItems)
	{
		checkItems(pm, items);
		checkItems(pm, relatedItems);

		Object data = new Set<?>[] { toUnmodifiableSet(items), toUnmodifiableSet(relatedItems) };
		return new ProjectEvent(pm, Type.ITEMS_REPARENT, data, null, null, -1, null);
	}

	/********* layer **********/

	public static ProjectEvent createCompositionSettingsChangeEvent(ProjectManager pm, Composition comp)
	{
		pm.checkComposition(comp);
		return new ProjectEvent(pm, Type.COMPOSITION_SETTINGS_CHANGE, null, comp, null, -1, null);
	}

	public static ProjectEvent createCompositionPropertyChangeEvent(ProjectManager pm, Composition comp,
				String property)
	{
		pm.checkComposition(comp);
		return new ProjectEvent(pm, Type.COMPOSITION_PROPERTY_CHANGE, null, comp, null, -1, property);
	}

	public static ProjectEvent createLayerPropertyChangeEvent(ProjectManager pm, Layer layer, String property)
	{
		// The value returned by checkLayer is stored as the event's composition, so callers pass
		// only the layer.
		return new ProjectEvent(pm, Type.LAYER_PROPERTY_CHANGE, null, pm.checkLayer(layer), layer, -1, property);
	}

	public static ProjectEvent createLayerItemChangeEvent(ProjectManager pm, ItemLayer<?> layer)
	{
		return new ProjectEvent(pm, Type.LAYER_ITEM_CHANGE, null, pm.checkLayer(layer), layer, -1, null);
	}

	/**
	 * Throws if checkLayer reports, for any layer, a composition that is not the same instance as
	 * comp; the comparison is by reference.
	 */
	private static void checkLayers(ProjectManager pm, LayerComposition comp, Collection<? extends Layer> layers)
	{
		for (Layer l : layers)
		{
			if (pm.checkLayer(l) != comp)
			{
				throw new IllegalArgumentException("a layer does not belong to the composition");
			}
		}
	}

	public static ProjectEvent createLayersAddEvent(ProjectManager pm, LayerComposition comp,
				Collection<? extends Layer> layers)
	{
		// The composition is checked first, then every layer must belong to that same composition.
		pm.checkComposition(comp);
		checkLayers(pm, comp, layers);
		return new ProjectEvent(pm, Type.LAYERS_ADD, toUnmodifiableSet(layers), comp, null, -1, null);
	}

	public static ProjectEvent createLayersRemoveEvent(ProjectManager pm, LayerComposition comp,
				Collection<? extends Layer> layers)
	{
		pm.checkComposition(comp);
		return new ProjectEvent(pm, Type.LAYERS_REMOVE, toUnmodifiableSet(layers), comp, null, -1, null);
	}

	public static ProjectEvent createLayersReorderEvent(ProjectManager pm, LayerComposition comp,
				Collection<? extends Layer> layers)
	{
		pm.checkComposition(comp);
		checkLayers(pm, comp, layers);
		return new ProjectEvent(pm, Type.LAYERS_REORDER, toUnmodifiableSet(layers), comp, null, -1, null);
	}

	/********* effect **********/

	public static ProjectEvent createEffectPropertyChangeEvent(ProjectManager pm, EffectableLayer layer,
				int effectIndex, String property)
	{
		// The index is stored unchecked; propertyIsAnimatable later uses it to pick an effect from
		// the layer's list.
		return new ProjectEvent(pm, Type.EFFECT_PROPERTY_CHANGE, null, pm.checkLayer(layer), layer, effectIndex,
					property);
	}

	public static ProjectEvent createEffectsAddEvent(ProjectManager pm, LayerComposition comp, Object[][] data)
	{
		// The array is stored as given, without validation or copying, so its layout is whatever
		// the caller built.
		return new ProjectEvent(pm, Type.EFFECTS_ADD, data, comp, null, -1, null);
	}

	public static ProjectEvent createEffectsRemoveEvent(ProjectManager pm, LayerComposition comp, Object[][] data)
	{
		return new ProjectEvent(pm, Type.EFFECTS_REMOVE, data, comp, null, -1, null);
	}

	/********* expression **********/

	public static ProjectEvent createLayerExpressionChangeEvent(ProjectManager pm, Layer layer, String property)
	{
		return new ProjectEvent(pm, Type.LAYER_EXPRESSION_CHANGE, null, pm.checkLayer(layer), layer, -1, property);
	}

	public static ProjectEvent createEffectExpressionChangeEvent(ProjectManager pm, EffectableLayer layer,
				int effectIndex, String property)
	{
		return new ProjectEvent(pm, Type.EFFECT_EXPRESSION_CHANGE, null, pm.checkLayer(layer), layer, effectIndex,
					property);
	}

	public static ProjectEvent createExpressionsAddEvent(ProjectManager pm, LayerComposition comp, Object[][] data)
	{
		return new ProjectEvent(pm, Type.EXPRESSIONS_ADD, data, comp, null, -1, null);
	}

	public static ProjectEvent createExpressionsRemoveEvent(ProjectManager pm, LayerComposition comp, Object[][] data)
	{
		return new ProjectEvent(pm, Type.EXPRESSIONS_REMOVE, data, comp, null, -1, null);
	}

	/********* time **********/

	public static ProjectEvent createLayerTimesChangeEvent(ProjectManager pm, LayerComposition comp,
				Collection<? extends Layer> layers)
	{
		// Carries a set of layers like LAYERS_ADD, but getLayers does not accept this type.
		return new ProjectEvent(pm, Type.LAYER_TIMES_CHANGE, toUnmodifiableSet(layers), comp, null, -1, null);
	}

	/********* animation **********/

	public static ProjectEvent createKeyframesChangeEvent(ProjectManager pm, LayerComposition comp, Object[][] data)
	{
		return new ProjectEvent(pm, Type.KEYFRAMES_CHANGE, data, comp, null, -1, null);
	}

	/********* others **********/

	public static ProjectEvent createLayerSlipEditEvent(ProjectManager pm, LayerComposition comp, Object[] data)
	{
		// Unlike the other pass-through factories, this payload is a one-dimensional array.
		return new ProjectEvent(pm, Type.LAYER_SLIP_EDIT, data, comp, null, -1, null);
	}

	public static ProjectEvent createShadowOperationExecutionEvent(ProjectManager pm)
	{
		return new ProjectEvent(pm, Type.SHADOW_OPERATION_EXECUTION, null, null, null, -1, null);
	}

	/********* getter **********/

	public static Item getItem(ProjectEvent event)
	{
		// Only the two single-item event types store an Item directly in data.
		switch (event.type)
		{
		case ITEM_NAME_CHANGE:
		case ITEM_UPDATE:
			return (Item) event.data;
		default:
			throw new IllegalArgumentException(
						"event type is neither ITEM_NAME_CHANGE nor ITEM_UPDATE: type=" + event.type);
		}
	}

	@SuppressWarnings("unchecked")
	private static Set<Item> getItems(ProjectEvent event, int index)
	{
		switch (event.type)
		{
		case ITEMS_ADD:
		case ITEMS_REMOVE:
		case ITEMS_REPARENT:
			// The cast works because the factories built the array as Set<?>[]; index 0 gives the
			// items and index 1 the related items.
			return ((Set<Item>[]) event.data)[index];
		default:
			throw new IllegalArgumentException("event type is not ITEMS_ADD, ITEMS_REMOVE nor ITEMS_REPARENT: type="
						+ event.type);
		}
	}

	/**
	 * For ITEMS_ADD, ITEMS_REMOVE and ITEMS_REPARENT this is never null, because a null collection
	 * was stored as an empty set.
	 */
	public static Set<Item> getItems(ProjectEvent event)
	{
		return getItems(event, 0);
	}

	public static Set<Item> getRelatedItems(ProjectEvent event)
	{
		return getItems(event, 1);
	}

	/**
	 * Looks the property up by name at call time and tests whether its value is an
	 * AnimatableValue. The result therefore reflects the layer's state now, not at the moment the
	 * event was created.
	 */
	public static boolean propertyIsAnimatable(ProjectEvent event)
	{
		switch (event.type)
		{
		case LAYER_PROPERTY_CHANGE:
			return PropertyUtil.getProperty(event.layer, event.property) instanceof AnimatableValue<?>;
		case EFFECT_PROPERTY_CHANGE:
			// The cast holds because createEffectPropertyChangeEvent only accepts an
			// EffectableLayer.
			EffectableLayer layer = (EffectableLayer) event.layer;
			// effectIndex is a list index, so an index outside the current effect list makes get
			// throw.
			Effect effect = layer.getEffects().get(event.effectIndex);
			return PropertyUtil.getProperty(effect, event.property) instanceof AnimatableValue<?>;
		default:
			throw new IllegalArgumentException(
						"event type is not LAYER_PROPERTY_CHANGE nor EFFECT_PROPERTY_CHANGE: type=" + event.type);
		}
	}

	@SuppressWarnings("unchecked")
	public static Set<Layer> getLayers(ProjectEvent event)
	{
		switch (event.type)
		{
		case LAYERS_ADD:
		case LAYERS_REMOVE:
		case LAYERS_REORDER:
			// The set is the read-only set made by toUnmodifiableSet in the factory.
			return ((Set<Layer>) event.data);
		default:
			throw new IllegalArgumentException(
						"event type is not LAYERS_ADD, LAYERS_REMOVE nor LAYERS_REORDER: type=" + event.type);
		}
	}
}
