package ch.welrorel.javie.core;

import java.util.List;

/**
 * What the effect registry knows of an effect type.
 */
public interface EffectDescriptor {

	public boolean isUnknown();

	public String getType();

	/**
	 * The generated exterior class.
	 */
	public Class<Effect> getEffectClass();

	/**
	 * The generated interface with one getter per property, for expressions.
	 */
	public Class<?> getExpressionInterface();

	public String getCategory();

	public String getLabel();

	/**
	 * The properties in the order the effect class declares them.
	 */
	public List<PropertyDescriptor> getPropertyDescriptors();

	public PropertyDescriptor getPropertyDescriptor(String name);

}
