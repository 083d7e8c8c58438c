package ch.welrorel.javie.core.internal.services.testeffects;

import ch.welrorel.javie.api.annotations.Effect;

import java.util.Map;

/**
 * An old effect type that converts to SampleEffect, renaming its property "oldAmount".
 */
@Effect(id = "test.OldSample", convertTo = "SampleEffect")
public class OldSampleEffect {

	public void convert(Map<String, Object> propertyMap) {
		Object value = propertyMap.remove("oldAmount");
		if (value != null) {
			propertyMap.put("amount", value);
		}
	}

}
