/*
 * Checks what the effect registry derives from the annotations of SampleEffect, looked up by its
 * id test.Sample. It covers labels, unit, category and property order, the defaults after parsing
 * and range clamping, and the fallback for an enum default that names no constant. setUp takes a
 * fresh descriptor and effect from the registry before each test.
 */
package ch.welrorel.javie.core.internal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.AbstractAnimatableEnum;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.CoreTestInjector;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectDescriptor;
import ch.welrorel.javie.core.VideoEffect;
import ch.welrorel.javie.core.services.EffectRegistry;

import org.junit.Before;
import org.junit.Test;

public class EffectDescriptorImplTest {

	private EffectDescriptor _descriptor;

	private Effect _effect;

	@Before
	public void setUp() throws Exception {
		EffectRegistry registry = CoreTestInjector.get().getInstance(EffectRegistry.class);
		_descriptor = registry.getEffectDescriptor("test.Sample");
		_effect = registry.newEffect("test.Sample");
	}

	private Object value(String property) {
		// The descriptor's get returns the property object held by the effect; the tests compare
		// its static value with the parsed annotation default.
		return ((AnimatableValue<?>) _descriptor.getPropertyDescriptor(property).get(_effect)).getStaticValue();
	}

	@Test
	public void describesTheEffectClass() {
		// labels from the messages bundle beside the class, else from the names
		assertEquals("Sample", _descriptor.getLabel());
		assertEquals("Strength", _descriptor.getPropertyDescriptor("amount").getLabel());
		assertEquals("%", _descriptor.getPropertyDescriptor("amount").getString("unit"));
		assertEquals("Offset", _descriptor.getPropertyDescriptor("offset").getLabel());
		assertEquals("Count", _descriptor.getPropertyDescriptor("count").getLabel());
		assertEquals("test", _descriptor.getCategory());
		// Ten matches the ten @Property fields of SampleEffect, and the first, inverted, is also
		// the first declared there.
		assertEquals(10, _descriptor.getPropertyDescriptors().size());
		assertEquals("inverted", _descriptor.getPropertyDescriptors().get(0).getName());
		// SampleEffect extends nothing, yet the instance newEffect returns is a VideoEffect whose
		// name is the label.
		assertTrue(_effect instanceof VideoEffect);
		assertEquals("Sample", _effect.getName());
	}

	@Test
	public void defaultsAndRangesComeFromTheAnnotation() {
		// min 10 above max 5: the range becomes 10..10, and the default 20 is clamped into it
		assertEquals(10.0, value("inverted"));
		AnimatableDouble inverted = (AnimatableDouble) _descriptor.getPropertyDescriptor("inverted").get(_effect);
		inverted.reset(0.0);
		// reset clamps as well: 0 is below the range, so the value stays 10.
		assertEquals(10.0, inverted.getStaticValue(), 0);

		// assertEquals with a boxed literal compares objects, so amount must come back as a Double
		// 1.5. count must come back as an Integer, here 7 clamped to the max 5.
		assertEquals(1.5, value("amount"));
		assertEquals(5, value("count"));
		// one number fills both axes; two give z 0
		assertEquals(new Vec2d(3, 3), value("center"));
		assertEquals(new Vec3d(1, 2, 0), value("offset"));
		// two numbers are gray and alpha
		assertEquals(new Color(0.5, 0.5, 0.5, 0.25), value("color"));
		// The default is written " true ", so the parse ignores the surrounding spaces.
		assertEquals(true, value("flag"));
		assertEquals("text", value("text"));
		// A bare @Property on a layer reference gives the empty string.
		assertEquals("", value("layer"));
	}

	@Test
	public void anUnknownEnumConstantFallsBackToTheFirst() {
		Class<?> propertyClass = _descriptor.getPropertyDescriptor("mode").getPropertyClass();
		assertTrue(AbstractAnimatableEnum.class.isAssignableFrom(propertyClass));
		// THIRD is not a constant of SampleEffect.Mode, so FIRST, the first declared, is used.
		assertEquals("FIRST", ((Enum<?>) value("mode")).name());
	}

}
