/*
 * Registers effect classes found by annotation scanning and creates effects from them.
 * searchClasses reads each @Effect class with javassist and records the id of each class name.
 * Classes with a convertTo become converter instances kept under their id, and the rest are
 * processed into descriptors. newEffect builds an injected instance and initialises its properties
 * from the descriptor. convertProperties follows converters from an old id until it reaches an id
 * that has none. The maps are read and written under the registry's lock.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectDescriptor;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.PropertyDescriptor;
import ch.welrorel.javie.core.services.EffectRegistry;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.scannotation.AnnotationDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class EffectRegistryImpl implements EffectRegistry {

	private static final Logger _logger = LoggerFactory.getLogger(EffectRegistryImpl.class);

	/**
	 * Effect id to descriptor, filled only for classes without a convertTo.
	 */
	private final Map<String, EffectDescriptor> _descriptors = new HashMap<String, EffectDescriptor>();

	/**
	 * Effect type of each @Effect class name.
	 */
	private final Map<String, String> _types = new HashMap<String, String>();

	/**
	 * Converter (an instance of the old @Effect class) and the class name it converts to, of each
	 * old type.
	 */
	private final Map<String, Object> _converters = new HashMap<String, Object>();

	private final Map<String, String> _convertTo = new HashMap<String, String>();

	@Inject
	private Injector _injector;

	public synchronized void searchClasses(AnnotationDB db, ClassLoader cl) {
		Set<String> classNames = db.getAnnotationIndex().get(
				ch.welrorel.javie.api.annotations.Effect.class.getName());
		if (classNames == null) {
			return;
		}
		// A fresh pool reads bytecode through the given loader, so annotations are read without
		// loading the classes; only converters are loaded and instantiated.
		ClassPool pool = new ClassPool(true);
		pool.insertClassPath(new LoaderClassPath(cl));
		for (String className : classNames) {
			try {
				CtClass cc = pool.get(className);
				ch.welrorel.javie.api.annotations.Effect anno = (ch.welrorel.javie.api.annotations.Effect) cc
						.getAnnotation(ch.welrorel.javie.api.annotations.Effect.class);
				// A later class with the same id replaces the earlier entries under that id.
				String type = anno.id();
				_types.put(className, type);
				String convertTo = anno.convertTo();
				if (convertTo.length() > 0) {
					// relative to the old class's package, unless qualified
					if (convertTo.indexOf('.') == -1) {
						// E.g. class a.b.OldBlur with convertTo "Blur" converts to a.b.Blur.
						convertTo = className.substring(0, className.lastIndexOf('.') + 1) + convertTo;
					}
					// A converter must have a public no-argument constructor.
					_converters.put(type, cl.loadClass(className).getConstructor().newInstance());
					_convertTo.put(type, convertTo);
				} else {
					_descriptors.put(type, new EffectClassProcessor(cl, type, cc).process());
				}
			} catch (Exception e) {
				_logger.error("effect class not registered: " + className, e);
			} catch (LinkageError e) {
				_logger.error("effect class not registered: " + className, e);
			}
		}
	}

	public synchronized EffectDescriptor getEffectDescriptor(String type) {
		return _descriptors.get(type);
	}

	public Effect newEffect(String type) {
		EffectDescriptor ed = getEffectDescriptor(type);
		if (ed == null) {
			// Unknown ids, including ids registered only as converters, give null.
			return null;
		}
		Effect effect = _injector.getInstance(ed.getEffectClass());
		for (PropertyDescriptor pd : ed.getPropertyDescriptors()) {
			pd.initValue(effect);
		}
		return effect;
	}

	public synchronized String convertProperties(String type, Map<String, Object> propertyMap) {
		Object converter;
		// Each step rewrites propertyMap in place through the converter's convert(Map) method,
		// found by reflection; id A converting to the class of id B, which in turn converts to the
		// class of id C, ends at C.
		while ((converter = _converters.get(type)) != null) {
			try {
				converter.getClass().getMethod("convert", Map.class).invoke(converter, propertyMap);
			} catch (Exception e) {
				throw new JavieRuntimeException(e);
			}
			// The target class must itself be a registered @Effect class; its id becomes the next
			// type.
			String newType = _types.get(_convertTo.get(type));
			if (newType == null) {
				throw new JavieRuntimeException("no effect class " + _convertTo.get(type) + " to convert " + type + " to");
			}
			type = newType;
		}
		// An id without a converter comes back unchanged, whether it is registered or not.
		return type;
	}

}
