/*
 * Builds the metadata for one effect type from annotations on its interior class. The category
 * comes from that class's effect annotation, and the label comes from a package-level messages
 * bundle or is derived from the class's simple name. Each annotated field whose type is one of the
 * animatable interfaces becomes a property descriptor, kept in a map and in a list. Each
 * descriptor finds its getter and setter on the exterior class by reflection and holds a default
 * value parsed from the annotation strings, which initValue writes into an Effect. The static to*
 * helpers do that parsing and fall back to a default on blank or malformed text.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.IAnimatableBoolean;
import ch.welrorel.javie.api.IAnimatableColor;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableInteger;
import ch.welrorel.javie.api.IAnimatableLayerReference;
import ch.welrorel.javie.api.IAnimatableString;
import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.IAnimatableVec3d;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.core.AnimatableBoolean;
import ch.welrorel.javie.core.AnimatableColor;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableInteger;
import ch.welrorel.javie.core.AnimatableLayerReference;
import ch.welrorel.javie.core.AnimatableString;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.AnimatableVec2d;
import ch.welrorel.javie.core.AnimatableVec3d;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectDescriptor;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.PropertyDescriptor;
import ch.welrorel.javie.core.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Describes a known effect type, so isUnknown always answers false; every value is fixed at
 * construction and never changes afterwards.
 */
class EffectDescriptorImpl implements EffectDescriptor {

	private final String _type;
	private final Class<?> _interiorClass;
	private final Class<Effect> _exteriorClass;
	private final Class<?> _exprInterface;
	/**
	 * Stays null when no messages bundle exists next to the interior class; getString then always
	 * returns its fallback.
	 */
	private final ResourceBundle _bundle;
	private final String _category;
	private final String _label;
	/**
	 * Keyed by field name, and iterated in the order reflection returned the annotated fields.
	 */
	private final Map<String, PropertyDescriptor> _propertyDescriptorMap;
	/**
	 * Holds the same descriptors as the map, in the map's iteration order, so callers get a stable
	 * sequence.
	 */
	private final List<PropertyDescriptor> _propertyDescriptorList;

	EffectDescriptorImpl(String type, Class<?> interiorClass,
			Class<Effect> exteriorClass, Class<?> exprInterface) {
		_type = type;
		_interiorClass = interiorClass;
		_exteriorClass = exteriorClass;
		_exprInterface = exprInterface;
		// The bundle must be loaded before the label lookup below and before the descriptors are
		// created, because both read strings through getString.
		_bundle = getBundle();
		// category and label
		_category = interiorClass.getAnnotation(
				ch.welrorel.javie.api.annotations.Effect.class).category().trim();
		// Looks up the key "<SimpleName>.label"; for a class named GaussianBlur with no such entry
		// the label becomes "Gaussian Blur".
		_label = getString("label", defaultLabel(interiorClass.getSimpleName()));
		// property descriptors
		_propertyDescriptorMap = Collections
				.unmodifiableMap(createPropertyDescriptors());
		_propertyDescriptorList = Collections.unmodifiableList(Util
				.newList(_propertyDescriptorMap.values()));
	}

	/**
	 * Builds the bundle base name from the interior class's package plus "messages", so
	 * "a.b.MyEffect" gives "a.b.messages". A class in the default package gives plain "messages",
	 * because lastIndexOf returns -1. The bundle is loaded through that class's own class loader.
	 */
	private ResourceBundle getBundle() {
		try {
			String className = _interiorClass.getName();
			String bundleName = new StringBuilder().append(
					className.substring(0, className.lastIndexOf('.') + 1))
					.append("messages").toString();
			return ResourceBundle.getBundle(bundleName, Locale.getDefault(),
					_interiorClass.getClassLoader());
		} catch (MissingResourceException ignore) {
			return null;
		}
	}

	/**
	 * Prefixes every key with the interior class's simple name. It returns defaultStr when there
	 * is no bundle or when the bundle lacks the key, which ResourceBundle reports by throwing
	 * MissingResourceException.
	 */
	private String getString(String key, String defaultStr) {
		String str = null;
		if (_bundle != null) {
			try {
				str = _bundle.getString(String.format("%s.%s",
						_interiorClass.getSimpleName(), key));
			} catch (MissingResourceException ignore) {
			}
		}
		return str != null ? str : defaultStr;
	}

	/**
	 * Upper-cases the first character and puts a space before each non-lowercase character that
	 * follows a lowercase one. So "blurAmount" gives "Blur Amount", "level2" gives "Level 2", and
	 * "RGBShift" stays "RGBShift" because no lowercase letter precedes its capitals. An empty name
	 * throws StringIndexOutOfBoundsException.
	 */
	private String defaultLabel(String name) {
		StringBuilder sb = new StringBuilder();
		char c = name.charAt(0);
		sb.append(Character.toUpperCase(c));
		// Starts false, so a run of capitals at the start gets no spaces inside it.
		boolean prevLower = false;
		for (int i = 1, n = name.length(); i < n; i++) {
			c = name.charAt(i);
			boolean lower = Character.isLowerCase(c);
			if (!lower && prevLower) {
				sb.append(' ');
			}
			sb.append(c);
			prevLower = lower;
		}
		return sb.toString();
	}

	/**
	 * Only fields declared directly on the interior class are scanned, so superclass fields are
	 * ignored. A field needs the Property annotation, and one whose type matches none of the
	 * branches is skipped without error. The branches are tested in order, and the first interface
	 * the field type is assignable to decides the descriptor.
	 */
	private Map<String, PropertyDescriptor> createPropertyDescriptors() {
		Map<String, PropertyDescriptor> map = Util.newLinkedHashMap();
		String name, value, min, max;
		Class<?> type;
		for (Field f : _interiorClass.getDeclaredFields()) {
			Property anno = f.getAnnotation(Property.class);
			if (anno != null) {
				name = f.getName();
				value = anno.value();
				min = anno.min();
				max = anno.max();
				type = f.getType();
				// Only the double, integer and vector kinds use the annotation's min and max; the
				// other kinds take just the value string.
				if (IAnimatableDouble.class.isAssignableFrom(type)) {
					map.put(name, new AnimatableDoublePropertyDescriptor(name,
							value, min, max));
				} else if (IAnimatableInteger.class.isAssignableFrom(type)) {
					map.put(name, new AnimatableIntegerPropertyDescriptor(name,
							value, min, max));
				} else if (IAnimatableVec2d.class.isAssignableFrom(type)) {
					map.put(name, new AnimatableVec2dPropertyDescriptor(name,
							value, min, max));
				} else if (IAnimatableVec3d.class.isAssignableFrom(type)) {
					map.put(name, new AnimatableVec3dPropertyDescriptor(name,
							value, min, max));
				} else if (IAnimatableColor.class.isAssignableFrom(type)) {
					map.put(name, new AnimatableColorPropertyDescriptor(name,
							value));
				} else if (IAnimatableString.class.isAssignableFrom(type)) {
					map.put(name, new AnimatableStringPropertyDescriptor(name,
							value));
				} else if (IAnimatableBoolean.class.isAssignableFrom(type)) {
					map.put(name, new AnimatableBooleanPropertyDescriptor(name,
							value));
				} else if (IAnimatableEnum.class.isAssignableFrom(type)) {
					map.put(name, new AnimatableEnumPropertyDescriptor(name,
							value));
				} else if (IAnimatableLayerReference.class
						.isAssignableFrom(type)) {
					map.put(name,
							new AnimatableLayerReferencePropertyDescriptor(
									name, value));
				}
			}
		}
		return map;
	}

	@Override
	public boolean isUnknown() {
		return false;
	}

	@Override
	public String getType() {
		return _type;
	}

	@Override
	public Class<Effect> getEffectClass() {
		return _exteriorClass;
	}

	@Override
	public Class<?> getExpressionInterface() {
		return _exprInterface;
	}

	@Override
	public String getCategory() {
		return _category;
	}

	@Override
	public String getLabel() {
		return _label;
	}

	@Override
	public List<PropertyDescriptor> getPropertyDescriptors() {
		return _propertyDescriptorList;
	}

	@Override
	public PropertyDescriptor getPropertyDescriptor(String name) {
		return _propertyDescriptorMap.get(name);
	}

	/**
	 * Turns a property name such as "mode" into "getMode" and returns that public method's return
	 * type from the exterior class, including inherited methods. A missing getter surfaces as
	 * JavieRuntimeException. The cast to Class<A> is not checked at runtime.
	 */
	private <A extends AnimatableValue<?>> Class<A> getPropertyType(
			String propertyName) {
		try {
			String upperCamelCase = new StringBuilder()
					.append(Character.toUpperCase(propertyName.charAt(0)))
					.append(propertyName.substring(1)).toString();
			@SuppressWarnings("unchecked")
			Class<A> propertyType = (Class<A>) _exteriorClass.getMethod(
					new StringBuilder().append("get").append(upperCamelCase)
							.toString()).getReturnType();
			return propertyType;
		} catch (NoSuchMethodException e) {
			throw new JavieRuntimeException(e);
		}
	}

	// ======================================================================

	private abstract class AbstractPropertyDescriptor<T> implements
			PropertyDescriptor {

		/**
		 * The exact setter parameter type, used when looking the setter up; for the enum and
		 * primitive kinds it is a class supplied at runtime.
		 */
		protected final Class<T> type;
		protected final String name;
		protected final String label;
		/**
		 * Resolved once here and reused by every get and set call.
		 */
		protected final Method getter;
		protected final Method setter;

		/**
		 * The label key becomes "<SimpleName>.<name>.label" once getString adds its prefix, with
		 * defaultLabel(name) as the fallback.
		 */
		private AbstractPropertyDescriptor(Class<T> type, String name) {
			this.type = type;
			this.name = name;
			this.label = EffectDescriptorImpl.this.getString(
					new StringBuilder().append(name).append(".label")
							.toString(), defaultLabel(name));
			try {
				String upperCamelCase = new StringBuilder()
						.append(Character.toUpperCase(name.charAt(0)))
						.append(name.substring(1)).toString();
				// getDeclaredMethod finds only methods declared on the exterior class itself, not
				// inherited ones. The setter's parameter type must equal type exactly, e.g.
				// "amount" needs getAmount() and setAmount(AnimatableDouble). Either missing
				// method stops construction with JavieRuntimeException.
				getter = _exteriorClass.getDeclaredMethod(new StringBuilder()
						.append("get").append(upperCamelCase).toString());
				setter = _exteriorClass.getDeclaredMethod(new StringBuilder()
						.append("set").append(upperCamelCase).toString(), type);
			} catch (NoSuchMethodException e) {
				throw new JavieRuntimeException(e);
			}
		}

		@Override
		public Class<T> getPropertyClass() {
			return type;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getLabel() {
			return label;
		}

		/**
		 * Reads the bundle key "<SimpleName>.<name>.<key>" and returns null when it is absent.
		 */
		@Override
		public String getString(String key) {
			return EffectDescriptorImpl.this.getString(
					new StringBuilder().append(name).append(".").append(key)
							.toString(), null);
		}

		/**
		 * Default no-op; no subclass in this class overrides it.
		 */
		@Override
		public void afterDecode(Project p, Effect effect)
				throws ProjectDecodeException {
		}

		/**
		 * Reflection failures, and any exception the getter itself throws, are wrapped in
		 * JavieRuntimeException.
		 */
		@SuppressWarnings("unchecked")
		public T get(Effect effect) {
			try {
				return (T) getter.invoke(effect);
			} catch (IllegalAccessException e) {
				throw new JavieRuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new JavieRuntimeException(e);
			}
		}

		/**
		 * Exceptions are wrapped the same way as in get; the value must match the setter's
		 * parameter type.
		 */
		protected void set(Effect effect, T value) {
			try {
				setter.invoke(effect, value);
			} catch (IllegalAccessException e) {
				throw new JavieRuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new JavieRuntimeException(e);
			}
		}

	}

	// ======================================================================

	private class AnimatableDoublePropertyDescriptor extends
			AbstractPropertyDescriptor<AnimatableDouble> {

		private final Double value;
		private final Double min;
		private final Double max;

		private AnimatableDoublePropertyDescriptor(String name, String value,
				String min, String max) {
			super(AnimatableDouble.class, name);
			// Blank or unparsable bounds become unbounded. max is raised to at least min, and the
			// default is clamped into [min, max]. Example: min "0", max "-5", value "10" gives min
			// 0, max 0, value 0. Example: max "100", value "150" gives value 100.
			this.min = toDouble(min, Double.NEGATIVE_INFINITY);
			this.max = Math.max(this.min,
					toDouble(max, Double.POSITIVE_INFINITY));
			this.value = Math.max(this.min,
					Math.min(this.max, toDouble(value, 0d)));
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, new AnimatableDouble(value, min, max));
		}
	}

	// ======================================================================

	private class AnimatableIntegerPropertyDescriptor extends
			AbstractPropertyDescriptor<AnimatableInteger> {

		private final Integer value;
		private final Integer min;
		private final Integer max;

		private AnimatableIntegerPropertyDescriptor(String name, String value,
				String min, String max) {
			super(AnimatableInteger.class, name);
			// Applies the same clamping as the double case, with the Integer range as the
			// unbounded limits and 0 as the default.
			this.min = toInteger(min, Integer.MIN_VALUE);
			this.max = Math.max(this.min,
					toInteger(max, Integer.MAX_VALUE));
			this.value = Math.max(this.min,
					Math.min(this.max, toInteger(value, 0)));
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, new AnimatableInteger(value, min, max));
		}
	}

	// ======================================================================

	private class AnimatableVec2dPropertyDescriptor extends
			AbstractPropertyDescriptor<AnimatableVec2d> {

		private final Vec2d value;
		private final Vec2d min;
		private final Vec2d max;

		private AnimatableVec2dPropertyDescriptor(String name, String value,
				String min, String max) {
			super(AnimatableVec2d.class, name);
			// Follows the same order as the scalar kinds: read min, keep max no lower than min
			// through Vec2d.max, then bound the value with Vec2d.min and Vec2d.max. A blank value
			// string falls back to Vec2d.ZERO.
			this.min = toVec2d(min, Vec2d.NEGATIVE_INFINITY);
			this.max = Vec2d.max(this.min,
					toVec2d(max, Vec2d.POSITIVE_INFINITY));
			this.value = Vec2d.max(this.min,
					Vec2d.min(this.max, toVec2d(value, Vec2d.ZERO)));
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, new AnimatableVec2d(value, min, max));
		}
	}

	// ======================================================================

	private class AnimatableVec3dPropertyDescriptor extends
			AbstractPropertyDescriptor<AnimatableVec3d> {

		private final Vec3d value;
		private final Vec3d min;
		private final Vec3d max;

		private AnimatableVec3dPropertyDescriptor(String name, String value,
				String min, String max) {
			super(AnimatableVec3d.class, name);
			// Applies the vector clamping of the 2D case with Vec3d's helpers and constants.
			this.min = toVec3d(min, Vec3d.NEGATIVE_INFINITY);
			this.max = Vec3d.max(this.min,
					toVec3d(max, Vec3d.POSITIVE_INFINITY));
			this.value = Vec3d.max(this.min,
					Vec3d.min(this.max, toVec3d(value, Vec3d.ZERO)));
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, new AnimatableVec3d(value, min, max));
		}
	}

	// ======================================================================

	private class AnimatableColorPropertyDescriptor extends
			AbstractPropertyDescriptor<AnimatableColor> {

		private final Color value;

		private AnimatableColorPropertyDescriptor(String name, String value) {
			super(AnimatableColor.class, name);
			// Falls back to black when the annotation value is blank or malformed.
			this.value = toColor(value, Color.BLACK);
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, new AnimatableColor(value));
		}
	}

	// ======================================================================

	private class AnimatableStringPropertyDescriptor extends
			AbstractPropertyDescriptor<AnimatableString> {

		private final String value;

		private AnimatableStringPropertyDescriptor(String name, String value) {
			super(AnimatableString.class, name);
			// Kept exactly as written in the annotation, without trimming.
			this.value = value;
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, new AnimatableString(value));
		}
	}

	// ======================================================================

	private class AnimatableBooleanPropertyDescriptor extends
			AbstractPropertyDescriptor<AnimatableBoolean> {

		private final Boolean value;

		private AnimatableBooleanPropertyDescriptor(String name, String value) {
			super(AnimatableBoolean.class, name);
			// Is true only for "true" in any letter case once trimmed; every other string,
			// including a blank one, gives false.
			this.value = toBoolean(value);
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, new AnimatableBoolean(value));
		}
	}

	// ======================================================================

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class AnimatableEnumPropertyDescriptor extends
			AbstractPropertyDescriptor {

		private final Class<Enum> enumType;
		private final Constructor<?> constructor;
		private final Enum value;

		private AnimatableEnumPropertyDescriptor(String name, String value) {
			// The property class is whatever the exterior getter returns. Its generic superclass
			// must be parameterized with the enum class as its first type argument; otherwise the
			// casts below throw ClassCastException.
			super(getPropertyType(name), name);
			try {
				// the enum type is the type argument of the property class's superclass
				ParameterizedType genericSuper = (ParameterizedType) type
						.getGenericSuperclass();
				enumType = (Class<Enum>) genericSuper
						.getActualTypeArguments()[0];
				// The property class needs a public constructor taking exactly the enum type;
				// initValue uses it to build each fresh value.
				constructor = type.getConstructor(enumType);
				this.value = toEnum(enumType, value);
			} catch (NoSuchMethodException e) {
				throw new JavieRuntimeException(e);
			}
		}

		@Override
		public void initValue(Effect effect) {
			// A new animatable instance is built for each call, so effects never share one default
			// object.
			try {
				set(effect, constructor.newInstance(value));
			} catch (InstantiationException e) {
				throw new JavieRuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new JavieRuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new JavieRuntimeException(e);
			}
		}
	}

	// ======================================================================

	private class AnimatableLayerReferencePropertyDescriptor extends
			AbstractPropertyDescriptor<AnimatableLayerReference> {

		private final String value;

		private AnimatableLayerReferencePropertyDescriptor(String name,
				String value) {
			super(AnimatableLayerReference.class, name);
			// Stores the annotation string unchanged and wraps it in a new
			// AnimatableLayerReference on each initValue call.
			this.value = value;
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, new AnimatableLayerReference(value));
		}

	}

	// ======================================================================

	private class StringPropertyDescriptor extends
			AbstractPropertyDescriptor<String> {

		private final String value;

		/**
		 * Unlike the animatable kinds, the setter receives the raw String itself.
		 */
		private StringPropertyDescriptor(String name, String value) {
			super(String.class, name);
			this.value = value;
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, value);
		}

	}

	// ======================================================================

	@SuppressWarnings("rawtypes")
	private class EnumPropertyDescriptor extends
			AbstractPropertyDescriptor<Enum> {

		private final Enum value;

		/**
		 * The setter parameter must be the enum class itself; a name matching no constant falls
		 * back to the first constant through toEnum.
		 */
		private EnumPropertyDescriptor(String name, String value,
				Class<Enum> enumType) {
			super(enumType, name);
			this.value = toEnum(enumType, value);
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, value);
		}
	}

	// ======================================================================

	private class PrimitivePropertyDescriptor extends
			AbstractPropertyDescriptor {

		private final Object value;

		@SuppressWarnings("unchecked")
		private PrimitivePropertyDescriptor(String name, String value,
				Class<?> primitiveType) {
			super(primitiveType, name);
			this.value = toPrimitive(primitiveType, value);
		}

		@Override
		public void initValue(Effect effect) {
			set(effect, value);
		}
	}

	// ======================================================================

	private static boolean toBoolean(String s) {
		// Parses with Boolean.parseBoolean after trimming, so only "true" in any case yields true.
		return Boolean.parseBoolean(s.trim());
	}

	/**
	 * Each numeric helper below tests the length before trimming. A whitespace-only string
	 * therefore still reaches the parser, fails there, and returns the default through the catch.
	 */
	private static double toDouble(String s, double defaultValue) {
		if (s.length() > 0) {
			try {
				return Double.parseDouble(s.trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	private static float toFloat(String s, float defaultValue) {
		if (s.length() > 0) {
			try {
				return Float.parseFloat(s.trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	private static long toLong(String s, long defaultValue) {
		if (s.length() > 0) {
			try {
				return Long.parseLong(s.trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Text outside the int range, such as "3000000000", throws NumberFormatException and returns
	 * the default.
	 */
	private static int toInteger(String s, int defaultValue) {
		if (s.length() > 0) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	private static short toShort(String s, short defaultValue) {
		if (s.length() > 0) {
			try {
				return Short.parseShort(s.trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Reads the text as a numeric code, not as a literal character: "65" gives (char) 65, while
	 * "A" or "70000" gives the default. Out-of-range codes are rethrown as NumberFormatException
	 * so one catch handles both cases.
	 */
	private static char toCharacter(String s, char defaultValue) {
		if (s.length() > 0) {
			try {
				int intValue = Integer.parseInt(s.trim());
				if (intValue >= 0 && intValue <= Character.MAX_VALUE) {
					return (char) intValue;
				} else {
					throw new NumberFormatException(s);
				}
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Parses as int and range-checks, so "200" returns the default instead of wrapping to a
	 * negative byte.
	 */
	private static byte toByte(String s, byte defaultValue) {
		if (s.length() > 0) {
			try {
				int intValue = Integer.parseInt(s.trim());
				if (intValue >= Byte.MIN_VALUE && intValue <= Byte.MAX_VALUE) {
					return (byte) intValue;
				} else {
					throw new NumberFormatException(s);
				}
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Splits on commas with any surrounding whitespace. One number fills both components, e.g. "5"
	 * gives (5, 5) and "1, 2" gives (1, 2). Components past the second are ignored. Because split
	 * drops trailing empty strings, "1," also gives (1, 1).
	 */
	private static Vec2d toVec2d(String s, Vec2d defaultValue) {
		if (s.length() > 0) {
			try {
				String[] array = s.trim().split("\\s*,\\s*");
				double x, y;
				switch (array.length) {
				case 1:
					x = y = Double.parseDouble(array[0]);
					break;
				default:
					x = Double.parseDouble(array[0]);
					y = Double.parseDouble(array[1]);
					break;
				}
				return new Vec2d(x, y);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * One number fills all three components, e.g. "5" gives (5, 5, 5). Two numbers leave z at 0,
	 * e.g. "1,2" gives (1, 2, 0), and components past the third are ignored.
	 */
	private static Vec3d toVec3d(String s, Vec3d defaultValue) {
		if (s.length() > 0) {
			try {
				String[] array = s.trim().split("\\s*,\\s*");
				double x, y, z;
				switch (array.length) {
				case 1:
					x = y = z = Double.parseDouble(array[0]);
					break;
				case 2:
					x = Double.parseDouble(array[0]);
					y = Double.parseDouble(array[1]);
					z = 0;
					break;
				default:
					x = Double.parseDouble(array[0]);
					y = Double.parseDouble(array[1]);
					z = Double.parseDouble(array[2]);
					break;
				}
				return new Vec3d(x, y, z);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * One number is a gray with alpha 1, and two are gray plus alpha, e.g. "0.5, 0.8" gives (0.5,
	 * 0.5, 0.5, 0.8). Three give RGB with alpha 1, and four or more give RGBA, ignoring any extra
	 * components.
	 */
	private static Color toColor(String s, Color defaultValue) {
		if (s.length() > 0) {
			try {
				String[] array = s.trim().split("\\s*,\\s*");
				double r, g, b, a;
				switch (array.length) {
				case 1:
					r = g = b = Double.parseDouble(array[0]);
					a = 1;
					break;
				case 2:
					r = g = b = Double.parseDouble(array[0]);
					a = Double.parseDouble(array[1]);
					break;
				case 3:
					r = Double.parseDouble(array[0]);
					g = Double.parseDouble(array[1]);
					b = Double.parseDouble(array[2]);
					a = 1;
					break;
				default:
					r = Double.parseDouble(array[0]);
					g = Double.parseDouble(array[1]);
					b = Double.parseDouble(array[2]);
					a = Double.parseDouble(array[3]);
					break;
				}
				return new Color(r, g, b, a);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Matches the constant name exactly and case-sensitively after trimming; a name matching no
	 * constant yields the first declared constant.
	 */
	private static <E extends Enum<E>> E toEnum(Class<E> enumType, String s) {
		try {
			return Enum.valueOf(enumType, s.trim());
		} catch (IllegalArgumentException e) {
			return enumType.getEnumConstants()[0];
		}
	}

	/**
	 * Returns the parsed value boxed, with zero or false as the fallback for each type. Any class
	 * other than the eight primitives, for example void.class, throws JavieRuntimeException.
	 */
	private static Object toPrimitive(Class<?> primitiveType, String s) {
		if (primitiveType == boolean.class) {
			return toBoolean(s);
		} else if (primitiveType == double.class) {
			return toDouble(s, 0d);
		} else if (primitiveType == float.class) {
			return toFloat(s, 0f);
		} else if (primitiveType == long.class) {
			return toLong(s, 0L);
		} else if (primitiveType == int.class) {
			return toInteger(s, 0);
		} else if (primitiveType == short.class) {
			return toShort(s, (short) 0);
		} else if (primitiveType == char.class) {
			return toCharacter(s, (char) 0);
		} else if (primitiveType == byte.class) {
			return toByte(s, (byte) 0);
		} else {
			throw new JavieRuntimeException(new StringBuilder()
					.append("unsupported type: ").append(primitiveType.getName())
					.toString());
		}
	}

}
