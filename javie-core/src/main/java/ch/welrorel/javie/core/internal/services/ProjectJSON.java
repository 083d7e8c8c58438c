/*
 * Converts project models to and from JSON through the JSONIC JSON hooks. On output, preformat
 * turns value types into number arrays and animatable values into maps, which JSONIC then formats
 * further. On input, postparse turns number lists back into value types and builds animatable
 * values through their constructors. For effects, the project and core model interfaces, postparse
 * first redirects the target to a concrete class, and create then supplies the instance. postparse
 * and create share _pendingEffect, so the create for an effect must come after its postparse and
 * before the next effect is parsed.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.AbstractAnimatableEnum;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.Interpolation;
import ch.welrorel.javie.core.Keyframe;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.internal.CameraLayerImpl;
import ch.welrorel.javie.core.internal.CompositionItemImpl;
import ch.welrorel.javie.core.internal.FolderImpl;
import ch.welrorel.javie.core.internal.ImageSequenceItemImpl;
import ch.welrorel.javie.core.internal.LayerCompositionImpl;
import ch.welrorel.javie.core.internal.MediaFileItemImpl;
import ch.welrorel.javie.core.internal.MediaItemLayerImpl;
import ch.welrorel.javie.core.internal.NullLayerImpl;
import ch.welrorel.javie.core.internal.ProjectImpl;
import ch.welrorel.javie.core.internal.SolidColorItemImpl;
import ch.welrorel.javie.core.services.EffectRegistry;

import com.google.inject.Injector;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * The JSON form of projects. Time, Vec2d, Vec3d, Color (raw channels) and Size2i are arrays
 * ([timeValue, timeScale], [x, y, z], [r, g, b, a], [width, height]); an animatable value is
 * {"value": static value, "keyframes": [{"time", "value", "interpolation"}...], "expression"}
 * (keyframes and expression only when there are); a property left out keeps its default;
 * items, compositions and layers carry their model interface as "CLASS", effects their type as
 * "TYPE". Only the encoder and decoder load this class, after JsonicBugFix.patch() has run.
 */
class ProjectJSON extends JSON {

	/**
	 * Maps the simple name of each implementation's first declared interface to that
	 * implementation; this is how a "CLASS" value in JSON finds its concrete class.
	 */
	private static final Map<String, Class<?>> ELEMENT_CLASSES = new HashMap<String, Class<?>>();

	static {
		for (Class<?> c : new Class<?>[] { FolderImpl.class, CompositionItemImpl.class, SolidColorItemImpl.class,
				ImageSequenceItemImpl.class, LayerCompositionImpl.class, CameraLayerImpl.class, NullLayerImpl.class,
				MediaItemLayerImpl.class, MediaFileItemImpl.class }) {
			// Only the first interface in the implements clause is used, so reordering that clause
			// changes the "CLASS" name a class answers to; a later class with the same simple name
			// would replace an earlier one.
			ELEMENT_CLASSES.put(c.getInterfaces()[0].getSimpleName(), c);
		}
	}

	/**
	 * Used only by create on the parse path; ProjectEncoderImpl passes null, since formatting goes
	 * through preformat alone.
	 */
	private final Injector _injector;

	/**
	 * Used only by postparse for effect maps; convertProperties gives the effect type to make from
	 * the map's "TYPE" and the map itself.
	 */
	private final EffectRegistry _effectRegistry;

	/**
	 * The effect that the next create() of its class returns: made by the registry with its
	 * defaults, so that the decoded values take over their ranges.
	 */
	private Effect _pendingEffect;

	ProjectJSON(Injector injector, EffectRegistry effectRegistry) {
		_injector = injector;
		_effectRegistry = effectRegistry;
		setPrettyPrint(true);
		setIndentText("\t");
		// Null properties are not written, which fits the decoding rule that a missing property
		// keeps its default.
		setSuppressNull(true);
	}

	/**
	 * JSONIC calls this for every value before writing it, and it formats the returned arrays and
	 * maps in turn, so a keyframe's Time and value come back through here: Time(1001, 30000)
	 * becomes [1001, 30000].
	 */
	@Override
	protected Object preformat(Context context, Object value) throws Exception {
		if (value instanceof Time) {
			Time t = (Time) value;
			// A long array keeps timeValue exact; toValueType reads it back with longValue for the
			// same reason.
			return new long[] { t.timeValue, t.timeScale };
		} else if (value instanceof Vec2d) {
			Vec2d v = (Vec2d) value;
			return new double[] { v.x, v.y };
		} else if (value instanceof Vec3d) {
			Vec3d v = (Vec3d) value;
			return new double[] { v.x, v.y, v.z };
		} else if (value instanceof Color) {
			Color c = (Color) value;
			// The raw channel fields are written, in the order the Color constructor in
			// toValueType takes them.
			return new double[] { c.rawRed, c.rawGreen, c.rawBlue, c.rawAlpha };
		} else if (value instanceof Size2i) {
			Size2i s = (Size2i) value;
			return new int[] { s.width, s.height };
		} else if (value instanceof AnimatableValue<?>) {
			AnimatableValue<?> avalue = (AnimatableValue<?>) value;
			// A LinkedHashMap keeps the keys in the order "value", "keyframes", "expression" in
			// the output.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("value", avalue.getStaticValue());
			if (avalue.hasKeyframe()) {
				List<Object> keyframes = new ArrayList<Object>();
				for (Keyframe<?> kf : avalue.getKeyframes()) {
					Map<String, Object> kfMap = new LinkedHashMap<String, Object>();
					kfMap.put("time", kf.time);
					kfMap.put("value", kf.value);
					// Written by enum name; toAnimatableValue converts the name back to
					// Interpolation through context.convert.
					kfMap.put("interpolation", kf.interpolation.name());
					keyframes.add(kfMap);
				}
				map.put("keyframes", keyframes);
			}
			if (avalue.getExpression() != null) {
				map.put("expression", avalue.getExpression());
			}
			return map;
		}
		return super.preformat(context, value);
	}

	/**
	 * Receives each parsed List, Map or scalar with its target class. It either returns a finished
	 * value or swaps cls and type for a concrete class before super.postparse builds the object
	 * through create and fills its properties.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected <T> T postparse(Context context, Object value, Class<? extends T> cls, Type type) throws Exception {
		if (value instanceof List<?>) {
			// toValueType gives null for any list that is not a value type, such as a list of
			// layers, and that list then falls through to super.
			Object array = toValueType((List<?>) value, cls);
			if (array != null) {
				return (T) array;
			}
		} else if (value instanceof Map<?, ?>) {
			Map<String, Object> map = (Map<String, Object>) value;
			if (AnimatableValue.class.isAssignableFrom(cls)) {
				return (T) toAnimatableValue(context, map, cls);
			} else if (Effect.class.isAssignableFrom(cls)) {
				String effectType = _effectRegistry.convertProperties((String) map.get("TYPE"), map);
				// The registry makes the effect with its defaults, and create hands out this exact
				// instance so that the decoded values land in it.
				_pendingEffect = _effectRegistry.newEffect(effectType);
				if (_pendingEffect == null) {
					throw new ProjectDecodeException("unknown effect type: " + effectType);
				}
				// The target becomes the effect's concrete class, so that the create call from
				// super.postparse matches _pendingEffect by class.
				cls = (Class<? extends T>) _pendingEffect.getClass();
				type = cls;
			} else if (cls == Project.class) {
				if (!map.containsKey("items") || !map.containsKey("compositions")) {
					throw new ProjectDecodeException("not a project");
				}
				cls = (Class<? extends T>) ProjectImpl.class;
				type = cls;
			} else if (cls.isInterface() && cls.getName().startsWith("ch.welrorel.javie.core.")) {
				Class<?> c = ELEMENT_CLASSES.get(map.get("CLASS"));
				// This rejects a missing or unknown name, and also a known class that does not
				// implement the requested interface.
				if (c == null || !cls.isAssignableFrom(c)) {
					throw new ProjectDecodeException("not a " + cls.getSimpleName() + ": " + map.get("CLASS"));
				}
				cls = (Class<? extends T>) c;
				type = cls;
			}
		} else if (cls == Project.class) {
			// A Project target given a non-map value, such as a bare array or a string, is not a
			// project.
			throw new ProjectDecodeException("not a project");
		}
		return super.postparse(context, value, cls, type);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T> T create(Context context, Class<? extends T> c) throws Exception {
		// The class must match exactly, and the field is cleared so that only one create gets this
		// instance.
		if (_pendingEffect != null && _pendingEffect.getClass() == c) {
			T effect = (T) _pendingEffect;
			_pendingEffect = null;
			return effect;
		} else if (c.getName().startsWith("ch.welrorel.javie.core.")) {
			// Core classes come from the injector so that their injected members are filled; this
			// path needs a non-null injector.
			return _injector.getInstance(c);
		}
		return super.create(context, c);
	}

	/**
	 * Makes a value type only when the class and the list length match and every element is a
	 * Number; otherwise it returns null. [1.5, 2] for Vec2d gives Vec2d(1.5, 2.0), while [1, 2, 3]
	 * for Vec2d gives null.
	 */
	private static Object toValueType(List<?> list, Class<?> cls) {
		double[] d = new double[list.size()];
		for (int i = 0; i < d.length; i++) {
			if (!(list.get(i) instanceof Number)) {
				return null;
			}
			d[i] = ((Number) list.get(i)).doubleValue();
		}
		if (cls == Time.class && d.length == 2) {
			// timeValue is read from the original Number, not from the double, so values above
			// 2^53 are not rounded.
			return new Time(((Number) list.get(0)).longValue(), (int) d[1]);
		} else if (cls == Vec2d.class && d.length == 2) {
			return new Vec2d(d[0], d[1]);
		} else if (cls == Vec3d.class && d.length == 3) {
			return new Vec3d(d[0], d[1], d[2]);
		} else if (cls == Color.class && d.length == 4) {
			return new Color(d[0], d[1], d[2], d[3]);
		} else if (cls == Size2i.class && d.length == 2) {
			// The cast to int truncates, so [1920.7, 1080] becomes 1920 by 1080.
			return new Size2i((int) d[0], (int) d[1]);
		}
		return null;
	}

	/**
	 * Makes the value with its class's constructor (V, Collection&lt;Keyframe&lt;V&gt;&gt;, String),
	 * V being the type argument its class gives AnimatableValue or AbstractAnimatableEnum.
	 */
	private static Object toAnimatableValue(Context context, Map<String, Object> map, Class<?> cls)
			throws Exception {
		Class<?> valueClass = null;
		// The walk starts at cls's own generic superclass and climbs until a superclass is
		// AnimatableValue<V> or AbstractAnimatableEnum<V> with a class argument; the first match
		// wins.
		for (Class<?> c = cls; valueClass == null && c != null; c = c.getSuperclass()) {
			Type t = c.getGenericSuperclass();
			if (t instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) t;
				if ((pt.getRawType() == AnimatableValue.class || pt.getRawType() == AbstractAnimatableEnum.class)
						&& pt.getActualTypeArguments()[0] instanceof Class<?>) {
					valueClass = (Class<?>) pt.getActualTypeArguments()[0];
				}
			}
		}
		// This is reached, for example, when the argument in the chain is a type variable rather
		// than a class, or when cls is not a subclass of either base.
		if (valueClass == null) {
			throw new ProjectDecodeException("no value class of " + cls.getName());
		}
		List<Keyframe<Object>> keyframes = new ArrayList<Keyframe<Object>>();
		// With no "keyframes" list the value gets an empty keyframe list, matching preformat,
		// which writes keyframes only when there are any.
		if (map.get("keyframes") instanceof List<?>) {
			for (Object o : (List<?>) map.get("keyframes")) {
				Map<?, ?> kf = (Map<?, ?>) o;
				// Each field goes through context.convert, so a time array comes back through
				// postparse and toValueType as a Time.
				keyframes.add(new Keyframe<Object>(context.convert("time", kf.get("time"), Time.class),
						context.convert("value", kf.get("value"), valueClass),
						context.convert("interpolation", kf.get("interpolation"), Interpolation.class)));
			}
		}
		// getConstructor finds only a public constructor with exactly these parameter types;
		// otherwise it throws NoSuchMethodException.
		return cls.getConstructor(valueClass, Collection.class, String.class).newInstance(
				context.convert("value", map.get("value"), valueClass), keyframes,
				context.convert("expression", map.get("expression"), String.class));
	}

}
