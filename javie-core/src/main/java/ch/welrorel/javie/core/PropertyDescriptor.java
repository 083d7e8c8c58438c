package ch.welrorel.javie.core;

/**
 * A property of an effect type: its value class, its name and label, and its default from
 * the @Property annotation.
 */
public interface PropertyDescriptor {

	public Class<?> getPropertyClass();

	public String getName();

	public String getLabel();

	/**
	 * The text of key for this property from the effect's messages bundle, or null.
	 */
	public String getString(String key);

	public void afterDecode(Project p, Effect effect) throws ProjectDecodeException;

	public Object get(Effect effect);

	/**
	 * Sets the property of effect to a new default value (with its range).
	 */
	public void initValue(Effect effect);

}
