/*
 * Renames this effect's stored properties to the names used by RadialGradient2, the effect named
 * in convertTo.
 */
package ch.welrorel.javie.effects.generate;

import ch.welrorel.javie.api.annotations.Effect;

import java.util.Map;

@Effect(
	id = "ch.welrorel.javie.RadialGradient",
	convertTo = "RadialGradient2"
)
public class RadialGradient {
	
	public void convert (Map<String, Object> propertyMap) {
		renameProperty(propertyMap, "centerColor", "colorA");
		renameProperty(propertyMap, "edgeColor", "colorB");
		renameProperty(propertyMap, "radius", "radiusB");
	}
	
	private void renameProperty (Map<String, Object> propertyMap, String oldName, String newName) {
		// A key that is missing or maps to null is dropped without adding the new name, and an
		// existing entry under the new name is replaced.
		Object property = propertyMap.remove(oldName);
		if (property != null)
			propertyMap.put(newName, property);
	}
}
