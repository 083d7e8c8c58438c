/*
 * Connects one animatable property of a layer, or of one of the layer's effects, to an editable
 * row. createDelegate looks the property up on the effect when there is one and otherwise on the
 * layer, then picks a delegate class from the property's runtime type. The create*Operation
 * methods build project operations for value, expression, keyframe and keyframe-clearing changes.
 * Each operation gets the same layer, effect and property as the lookup, so every edit goes back
 * to the property the row displays.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.PropertyUtil;
import ch.welrorel.javie.app.project.ClearLayerKeyframesOperation;
import ch.welrorel.javie.app.project.ModifyLayerAnimatableValueOperation;
import ch.welrorel.javie.app.project.ModifyLayerExpressionOperation;
import ch.welrorel.javie.app.project.ModifyLayerKeyframeOperation;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.app.project.ProjectOperation;
import ch.welrorel.javie.core.AnimatableBoolean;
import ch.welrorel.javie.core.AnimatableColor;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableEnum;
import ch.welrorel.javie.core.AnimatableInteger;
import ch.welrorel.javie.core.AnimatableString;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.AnimatableVec2d;
import ch.welrorel.javie.core.AnimatableVec3d;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerNature;

public class LayerAnimatableValueElement extends AnimatableValueElement {

	protected final Layer layer;
	/**
	 * Every operation built below also receives this field, so a row for an effect property
	 * changes the effect's property and not a layer property that has the same name.
	 */
	protected final Effect effect;		// エフェクトのプロパティの時だけ非 null
	protected final String property;
	protected final String name;
	protected final String unit;

	public LayerAnimatableValueElement(Element parent, Layer layer, Effect effect, String property, String name, String unit) {
		super(parent);
		this.layer = layer;
		this.effect = effect;
		this.property = property;
		this.name = name;
		this.unit = unit;
	}

	public LayerAnimatableValueElement(Element parent, Layer layer, String property, String name, String unit) {
		// With a null effect, the property is resolved against the layer itself.
		this(parent, layer, null, property, name, unit);
	}

	public LayerAnimatableValueElement(Element parent, Layer layer, String property, String name) {
		// Passes both a null effect and a null unit, so the delegates draw no unit text.
		this(parent, layer, null, property, name, null);
	}

	@Override
	protected AnimatableValueElementDelegate<?> createDelegate() {
		// The lookup result is cast with no check, so a property that is not an AnimatableValue
		// fails here with a ClassCastException.
		AnimatableValue<?> avalue = (AnimatableValue<?>)PropertyUtil.getProperty((effect != null) ? effect : layer, property);
		if (avalue instanceof AnimatableVec3d) {
			// threeD is taken from the layer even when the vector belongs to an effect. When it is
			// false, the delegate hides the z component.
			boolean threeD = LayerNature.isThreeD(layer);
			return new AnimatableVec3dElementDelegate(this, name, (AnimatableVec3d)avalue, threeD, unit);
		} else
		if (avalue instanceof AnimatableVec2d) {
			// This constructor uses the Vec2d delegate's defaults: increment 1, display precision
			// 1 and editor precision 4.
			return new AnimatableVec2dElementDelegate(this, name, (AnimatableVec2d)avalue, unit);
		} else
		if (avalue instanceof AnimatableDouble) {
			// Names starting with "rotation" are shown as angles. Every other double is a plain
			// number.
			if (property.startsWith("rotation")) {
				return new AngleElementDelegate(this, name, (AnimatableDouble)avalue, unit);
			} else {
				return new AnimatableDoubleElementDelegate(this, name, (AnimatableDouble)avalue, unit);
			}
		} else
		if (avalue instanceof AnimatableInteger) {
			return new AnimatableIntegerElementDelegate(this, name, (AnimatableInteger)avalue, unit);
		} else
		if (avalue instanceof AnimatableString) {
			// The string, boolean, colour and enum delegates take no unit, so unit is dropped
			// here.
			return new AnimatableStringElementDelegate(this, name, (AnimatableString)avalue);
		} else
		if (avalue instanceof AnimatableBoolean) {
			return new AnimatableBooleanElementDelegate(this, name, (AnimatableBoolean)avalue);
		} else
		if (avalue instanceof AnimatableColor) {
			return new AnimatableColorElementDelegate(this, name, (AnimatableColor)avalue);
		} else
		if (avalue instanceof AnimatableEnum) {
			// AnimatableEnum is used as a raw type here, and the delegate is typed as Object.
			return new AnimatableEnumElementDelegate<Object>(this, name, (AnimatableEnum)avalue);
		} else {
			// A property that is null matches no branch and fails here with a
			// NullPointerException, not this exception.
			throw new JavieRuntimeException("unsupported property type: " + avalue.getClass().getName());
		}
	}

	@Override
	protected ProjectOperation createModifyValueOperation(ProjectManager pm, Object newValue, String relation) {
		// name is passed along with the layer, effect and property, and the other operations below
		// do the same.
		return new ModifyLayerAnimatableValueOperation<Object>(pm, layer, effect, property, newValue, relation, name);
	}

	@Override
	protected ProjectOperation createModifyExpressionOperation(ProjectManager pm, String newExpr) {
		return new ModifyLayerExpressionOperation(pm, layer, effect, property, newExpr);
	}

	@Override
	protected ProjectOperation createModifyKeyframeOperation(ProjectManager pm, Time time, Object newValue, String relation) {
		return new ModifyLayerKeyframeOperation<Object>(pm, layer, effect, property, time, newValue, relation, name);
	}

	@Override
	protected ProjectOperation createClearKeyframesOperation(ProjectManager pm) {
		// Only this property's keyframes are cleared: the operation gets the same layer, effect
		// and property triple.
		return new ClearLayerKeyframesOperation<Object>(pm, layer, effect, property);
	}

	@Override
	protected String getDefaultExpression() {
		// The default expression is just the property name.
		return property;
	}

	public Layer getLayer() {
		return layer;
	}
	
	public String getProperty() {
		return property;
	}

}
