package ch.welrorel.javie.core.services;

import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectDescriptor;

import java.util.Map;

import org.scannotation.AnnotationDB;

public interface EffectRegistry {

	/**
	 * Registers every class of db annotated with @Effect, loading the generated classes into cl
	 * (which must see the core classes and must not have loaded the effect classes yet). A class
	 * with convertTo is not an effect but the converter of an old effect type.
	 */
	public void searchClasses(AnnotationDB db, ClassLoader cl);

	/**
	 * The descriptor of type, or null when no effect of that type is registered.
	 */
	public EffectDescriptor getEffectDescriptor(String type);

	/**
	 * A new effect of type with the default values of its properties, or null when no effect of
	 * that type is registered.
	 */
	public Effect newEffect(String type);

	/**
	 * Converts, in place, the property map of an effect of an old type as the converters say (for
	 * each old type, the convert(Map) method of its @Effect class), and returns the type the map
	 * now belongs to: type itself when no converter is registered for it.
	 */
	public String convertProperties(String type, Map<String, Object> propertyMap);

}
