package ch.welrorel.javie.core.expression;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.Vec3d;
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
import ch.welrorel.javie.core.EffectableLayer;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.exprelems.BooleanProperty;
import ch.welrorel.javie.core.exprelems.ColorProperty;
import ch.welrorel.javie.core.exprelems.Vec2dProperty;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the JavaScript expressions of property values with Rhino (interpreted).
 * <p>
 * Before a frame is rendered, the render thread makes a scope (createInitialScope) and prepares
 * the composition in it (LayerComposition.prepareExpression). An expression then sees, innermost
 * first: <code>time</code> (seconds) and <code>value</code> (the property's value without the
 * expression); the members of its property's element (e.g. <code>wiggle(freq, amp)</code> of a
 * number or a 3D vector); for an effect property, the effect's properties (through its generated
 * $ExpressionElement interface); the layer's properties by name, <code>thisLayer</code> and
 * <code>effect(nameOrIndex)</code>; <code>thisComp</code> (<code>layer(nameOrIndex)</code>,
 * indices from 1); the standard objects and RandomNumbers' functions. Another property read from an expression
 * has its own expression applied, except one already being evaluated on this thread.
 * <p>
 * An expression that fails gives the value without it; the error is logged once.
 */
public final class ExpressionEngine {

	private static final Logger _logger = LoggerFactory.getLogger(ExpressionEngine.class);

	private static final WrapFactory WRAP_FACTORY = new WrapFactory();

	/**
	 * The standard objects and RandomNumbers' functions, sealed; every scope inherits them.
	 */
	private static final ScriptableObject GLOBAL;

	private static final Map<String, Script> SCRIPTS = new ConcurrentHashMap<String, Script>();

	private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

	private static final ThreadLocal<State> STATE = new ThreadLocal<State>() {
		@Override
		protected State initialValue() {
			return new State();
		}
	};

	static {
		WRAP_FACTORY.setJavaPrimitiveWrap(false);
		Context cx = enter();
		try {
			GLOBAL = cx.initStandardObjects(null, true);
			for (String name : RandomNumbers.METHOD_NAMES) {
				final Method m = RandomNumbers.class.getMethod(name, Context.class, Scriptable.class, Object[].class,
						Function.class);
				LambdaFunction f = new LambdaFunction(GLOBAL, name, 0, new Callable() {
					@Override
					public Object call(Context c, Scriptable scope, Scriptable thisObj, Object[] args) {
						try {
							return toJS(m.invoke(null, c, thisObj, args, null), scope);
						} catch (ReflectiveOperationException e) {
							throw Context.throwAsScriptRuntimeEx(e);
						}
					}
				});
				f.sealObject();
				GLOBAL.defineProperty(name, f, ScriptableObject.DONTENUM);
			}
			GLOBAL.sealObject();
		} catch (NoSuchMethodException e) {
			throw new JavieRuntimeException(e);
		} finally {
			Context.exit();
		}
	}

	/**
	 * A new top scope for one frame (RenderContext.createInitialExpressionScope).
	 */
	public static Scriptable createInitialScope() {
		NativeObject top = new NativeObject();
		top.setPrototype(GLOBAL);
		return top;
	}

	/**
	 * Defines the composition, its layers and their effects in scope and binds every property
	 * value of them on this thread, so that its value(time) evaluates the expression there. The
	 * bindings of the last 16 compositions prepared on this thread are kept (nested compositions).
	 */
	public static void prepare(LayerComposition comp, Scriptable scope) {
		Map<AnimatableValue<?>, Binding> bindings = new IdentityHashMap<AnimatableValue<?>, Binding>();
		Element compElement = new Element(scope);
		Element compScope = new Element(scope);
		compScope.members.put("thisComp", compElement);
		List<Object> layers = new ArrayList<Object>();
		List<String> layerNames = new ArrayList<String>();
		enter();
		try {
			for (Layer layer : comp.getLayers()) {
				Element element = new Element(compScope);
				element.members.put("thisLayer", element);
				bind(layer, layer.getId(), element, element, bindings);
				List<Object> effects = new ArrayList<Object>();
				List<String> effectNames = new ArrayList<String>();
				if (layer instanceof EffectableLayer) {
					for (Effect effect : ((EffectableLayer) layer).getEffects()) {
						String iface = effect.getClass().getName().replaceFirst("\\$Exterior$", "\\$ExpressionElement");
						if (iface.equals(effect.getClass().getName())) {
							continue;
						}
						Object jsEffect = effectElement(effect,
								Class.forName(iface, false, effect.getClass().getClassLoader()), element);
						bind(effect, layer.getId() + "/" + effects.size(), jsEffect, (Scriptable) jsEffect, bindings);
						effects.add(jsEffect);
						effectNames.add(effect.getName());
					}
				}
				element.members.put("effect", finder(element, "effect", effects, effectNames));
				layers.add(element);
				layerNames.add(layer.getName());
			}
		} catch (ReflectiveOperationException e) {
			throw new JavieRuntimeException(e);
		} finally {
			Context.exit();
		}
		compElement.members.put("layer", finder(scope, "layer", layers, layerNames));
		Map<LayerComposition, Map<AnimatableValue<?>, Binding>> comps = STATE.get().comps;
		comps.remove(comp);
		comps.put(comp, bindings);
	}

	/**
	 * Binds every property value that owner's getters return (for an effect, those its expression
	 * interface names) to parent, and makes them members of element when it is given.
	 */
	private static void bind(Object owner, String seedPrefix, Object element, Scriptable parent,
			Map<AnimatableValue<?>, Binding> bindings) throws ReflectiveOperationException {
		for (Method m : owner.getClass().getMethods()) {
			String name = m.getName();
			if (m.getParameterCount() == 0 && name.startsWith("get") && name.length() > 3
					&& AnimatableValue.class.isAssignableFrom(m.getReturnType())) {
				AnimatableValue<?> av = (AnimatableValue<?>) m.invoke(owner);
				if (av != null) {
					name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
					bindings.put(av, new Binding(parent, (seedPrefix + "/" + name).hashCode()));
					if (element instanceof Element) {
						((Element) element).members.put(name, av);
					}
				}
			}
		}
	}

	/**
	 * The effect as expressions see it: its $ExpressionElement interface, whose getFoo() gives the
	 * element of property foo.
	 */
	private static Object effectElement(final Effect effect, Class<?> iface, Scriptable parent) {
		Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				Object v = effect.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(effect, args);
				return (v instanceof AnimatableValue) ? element((AnimatableValue<?>) v, STATE.get().time) : v;
			}
		});
		return new NativeJavaObject(parent, proxy, iface);
	}

	/**
	 * A function that gives one of elements by name or by index (from 1).
	 */
	private static Function finder(Scriptable scope, final String name, final List<Object> elements,
			final List<String> names) {
		return new LambdaFunction(scope, name, 1, new Callable() {
			@Override
			public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
				Object key = (args.length > 0) ? args[0] : Undefined.instance;
				int i = (key instanceof Number) ? ((Number) key).intValue() - 1 : names.indexOf(Context.toString(key));
				if (i < 0 || i >= elements.size()) {
					throw Context.reportRuntimeError("no " + name + " " + Context.toString(key));
				}
				return elements.get(i);
			}
		});
	}

	/**
	 * The value of av at time, with its expression applied when av is bound on this thread and not
	 * already being evaluated; without it when there is none or it fails.
	 */
	@SuppressWarnings("unchecked")
	public static <V> V evaluate(AnimatableValue<V> av, Time time) {
		State state = STATE.get();
		V value = av.valueAtTime(time);
		Binding binding = null;
		for (Map<AnimatableValue<?>, Binding> bindings : state.comps.values()) {
			Binding b = bindings.get(av);
			binding = (b != null) ? b : binding;
		}
		if (binding == null || state.evaluating.contains(av)) {
			return value;
		}
		String expr = av.getExpression();
		Context cx = enter();
		Object oldRandom = cx.getThreadLocal(RandomNumbers.class);
		Time oldTime = state.time;
		cx.putThreadLocal(RandomNumbers.class, new RandomNumbers(binding.seed, time));
		state.evaluating.add(av);
		state.time = time;
		try {
			Script script = SCRIPTS.get(expr);
			if (script == null) {
				script = cx.compileString(expr, "expression", 1, null);
				SCRIPTS.put(expr, script);
			}
			NativeObject self = new NativeObject();
			self.setParentScope(binding.parent);
			Object element = toJS(av instanceof AnimatableDouble ? number((AnimatableDouble) av, time)
					: element(av, time), self);
			if (element instanceof Scriptable) {
				self.setPrototype((Scriptable) element);
			}
			self.put("time", self, time.toSecond());
			self.put("value", self, toJS(value, self));
			Object result = script.exec(cx, self);
			return (result instanceof Undefined) ? value : (V) convert(av, result, value);
		} catch (RuntimeException e) {
			if (REPORTED.add(expr + "\n" + e.getMessage())) {
				_logger.error("expression \"" + expr + "\" failed; its property keeps the value without it: "
						+ e.getMessage(), (e instanceof RhinoException) ? null : e);
			}
			return value;
		} finally {
			state.time = oldTime;
			state.evaluating.remove(state.evaluating.size() - 1);
			if (oldRandom != null) {
				cx.putThreadLocal(RandomNumbers.class, oldRandom);
			} else {
				cx.removeThreadLocal(RandomNumbers.class);
			}
			Context.exit();
		}
	}

	/**
	 * The result of an expression as a value of av's type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(AnimatableValue<?> av, Object result, Object value) {
		Object r = (result instanceof Wrapper) ? ((Wrapper) result).unwrap() : result;
		if (av instanceof AnimatableBoolean) {
			return (r instanceof BooleanProperty) ? ((BooleanProperty) r).getValue() : Context.toBoolean(r);
		} else if (av instanceof AnimatableString || av instanceof AnimatableLayerReference) {
			return Context.toString(r);
		} else if (value instanceof Enum) {
			return (r instanceof Enum) ? r : Enum.valueOf(((Enum) value).getDeclaringClass(), Context.toString(r));
		}
		Object d = ExpressionUtils.toDoubleOrDoubleArray(r);
		double[] a = (d instanceof double[]) ? (double[]) d : new double[] { (Double) d };
		if (av instanceof AnimatableDouble) {
			return a[0];
		} else if (av instanceof AnimatableInteger) {
			return (int) Math.round(a[0]);
		} else if (av instanceof AnimatableVec2d) {
			return new Vec2d(a[0], a[1]);
		} else if (av instanceof AnimatableVec3d) {
			return new Vec3d(a[0], a[1], (a.length > 2) ? a[2] : ((Vec3d) value).z);
		} else if (av instanceof AnimatableColor) {
			return new Color(a[0], a[1], a[2], (a.length > 3) ? a[3] : 1);
		}
		return value;
	}

	/**
	 * The element of a number property that an expression of its own sees: wiggle and valueAtTime.
	 */
	private static VectorProperty<Double> number(AnimatableDouble av, Time time) {
		return new VectorProperty<Double>() {
			@Override
			public Double getValue() {
				return av.value(time);
			}

			@Override
			public Double valueAtTime(double t) {
				return av.value(toTime(t, time));
			}

			@Override
			protected double[] toArray(Double value) {
				return new double[] { value };
			}

			@Override
			protected Double valueOf(double[] d) {
				return d[0];
			}
		};
	}

	/**
	 * The element of a property at time: a wrapper of vectors, colors, booleans and strings, the
	 * value itself for the other types.
	 */
	private static Object element(AnimatableValue<?> av, Time time) {
		if (av instanceof AnimatableVec3d) {
			AnimatableVec3d v = (AnimatableVec3d) av;
			return new Vec3dProperty() {
				@Override
				public Vec3d getValue() {
					return v.value(time);
				}

				@Override
				public Vec3d valueAtTime(double t) {
					return v.value(toTime(t, time));
				}
			};
		} else if (av instanceof AnimatableVec2d) {
			AnimatableVec2d v = (AnimatableVec2d) av;
			return new Vec2dProperty() {
				@Override
				public Vec2d getValue() {
					return v.value(time);
				}

				@Override
				public Vec2d valueAtTime(double t) {
					return v.value(toTime(t, time));
				}
			};
		} else if (av instanceof AnimatableColor) {
			AnimatableColor v = (AnimatableColor) av;
			return new ColorProperty() {
				@Override
				public Color getValue() {
					return v.value(time);
				}

				@Override
				public Color valueAtTime(double t) {
					return v.value(toTime(t, time));
				}
			};
		} else if (av instanceof AnimatableBoolean) {
			AnimatableBoolean v = (AnimatableBoolean) av;
			return new BooleanProperty() {
				@Override
				public boolean getValue() {
					return v.value(time);
				}

				@Override
				public boolean valueAtTime(double t) {
					return v.value(toTime(t, time));
				}
			};
		} else if (av instanceof AnimatableString) {
			AnimatableString v = (AnimatableString) av;
			return new StringProperty() {
				@Override
				public String getValue() {
					return v.value(time);
				}

				@Override
				public String valueAtTime(double t) {
					return v.value(toTime(t, time));
				}
			};
		}
		return av.value(time);
	}

	/**
	 * Seconds as a Time in the time scale of like.
	 */
	private static Time toTime(double seconds, Time like) {
		return new Time(Math.round(seconds * like.timeScale), like.timeScale);
	}

	private static Object toJS(Object o, Scriptable scope) {
		if (o instanceof double[]) {
			double[] d = (double[]) o;
			Object[] array = new Object[d.length];
			for (int i = 0; i < d.length; i++) {
				array[i] = d[i];
			}
			return Context.getCurrentContext().newArray(scope, array);
		}
		return Context.javaToJS(o, scope);
	}

	private static Context enter() {
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.setWrapFactory(WRAP_FACTORY);
		return cx;
	}

	private static final class Binding {

		final Scriptable parent;

		final long seed;

		Binding(Scriptable parent, long seed) {
			this.parent = parent;
			this.seed = seed;
		}

	}

	private static final class State {

		/**
		 * The bindings of the last prepared compositions, oldest first.
		 */
		final Map<LayerComposition, Map<AnimatableValue<?>, Binding>> comps =
				new LinkedHashMap<LayerComposition, Map<AnimatableValue<?>, Binding>>() {
					protected boolean removeEldestEntry(Map.Entry<LayerComposition, Map<AnimatableValue<?>, Binding>> e) {
						return size() > 16;
					}
				};

		final List<AnimatableValue<?>> evaluating = new ArrayList<AnimatableValue<?>>();

		/**
		 * The time of the innermost evaluation.
		 */
		Time time;

	}

	/**
	 * A composition or a layer as expressions see it: named members; a property value member
	 * gives its element at the time being evaluated.
	 */
	private static final class Element extends ScriptableObject {

		final Map<String, Object> members = new HashMap<String, Object>();

		Element(Scriptable parent) {
			setParentScope(parent);
		}

		@Override
		public String getClassName() {
			return "Element";
		}

		@Override
		public boolean has(String name, Scriptable start) {
			return members.containsKey(name) || super.has(name, start);
		}

		@Override
		public Object get(String name, Scriptable start) {
			Object v = members.get(name);
			if (v instanceof AnimatableValue) {
				return toJS(element((AnimatableValue<?>) v, STATE.get().time), this);
			}
			return (v != null) ? toJS(v, this) : super.get(name, start);
		}

	}

	private ExpressionEngine() {}

}
