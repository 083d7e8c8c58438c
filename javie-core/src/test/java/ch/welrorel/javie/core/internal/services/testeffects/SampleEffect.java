/*
 * Declares a test effect whose annotation strings each probe one rule of how defaults and ranges
 * are parsed. They cover a min above the max, a default above the max, vectors and a colour given
 * with fewer numbers, an enum constant that does not exist, a padded boolean and a missing value.
 * The injected constructor ignores its context and doVideoEffect returns null.
 */
package ch.welrorel.javie.core.internal.services.testeffects;

import ch.welrorel.javie.api.IAnimatableBoolean;
import ch.welrorel.javie.api.IAnimatableColor;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableInteger;
import ch.welrorel.javie.api.IAnimatableLayerReference;
import ch.welrorel.javie.api.IAnimatableString;
import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.IAnimatableVec3d;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.services.IVideoEffectContext;

import com.google.inject.Inject;

/**
 * A test effect with a property of each kind. Tests name it by string only: the registry must
 * define it before anything loads it.
 */
@Effect(id = "test.Sample", category = "test")
public class SampleEffect {

	public enum Mode { FIRST, SECOND }

	/**
	 * min 10 lies above max 5, and the default 20 above both.
	 */
	@Property(value = "20", min = "10", max = "5")
	private IAnimatableDouble inverted;

	@Property(value = "1.5", min = "0", max = "4")
	private IAnimatableDouble amount;

	@Property(value = "7", max = "5")
	private IAnimatableInteger count;

	@Property("3")
	private IAnimatableVec2d center;

	@Property(value = "1, 2", min = "0,0,0")
	private IAnimatableVec3d offset;

	@Property("0.5, 0.25")
	private IAnimatableColor color;

	/**
	 * Mode has no THIRD.
	 */
	@Property("THIRD")
	private IAnimatableEnum<Mode> mode;

	@Property(" true ")
	private IAnimatableBoolean flag;

	@Property("text")
	private IAnimatableString text;

	@Property
	private IAnimatableLayerReference layer;

	@Inject
	public SampleEffect(IVideoEffectContext context) {
	}

	public IVideoBuffer doVideoEffect() {
		return null;
	}

}
