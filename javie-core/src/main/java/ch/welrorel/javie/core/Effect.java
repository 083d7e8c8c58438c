package ch.welrorel.javie.core;

/**
 * An effect on a layer: the exterior class that EffectClassProcessor generates for an @Effect
 * class (its interior), with a getter and setter per property. Saved with its type as "TYPE".
 */
public interface Effect {

	/**
	 * The id of the @Effect annotation.
	 */
	public String getType();

	public String getName();

	public void setName(String name);

	/**
	 * Lets each property of a decoded effect link itself to the project.
	 */
	public void afterDecode(Project p) throws ProjectDecodeException;

}
