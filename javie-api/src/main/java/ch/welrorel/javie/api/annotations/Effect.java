package ch.welrorel.javie.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an effect. Its @Property fields are its properties; a video effect has a
 * doVideoEffect() method and may have getVideoBounds(), an audio effect has doAudioEffect().
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Effect {

	/**
	 * The effect type, unique among effects, e.g. "ch.welrorel.javie.BoxBlur". Projects store it.
	 */
	String id();

	/**
	 * The key of the category the effect is listed under, e.g.
	 * "ch.welrorel.javie.api.effectCategory.stylize". Empty for an effect that is not listed.
	 */
	String category() default "";

	/**
	 * Empty, or the name of the effect that replaces this one, relative to this one: the old
	 * RadialGradient (id "ch.welrorel.javie.RadialGradient") with convertTo "RadialGradient2" is
	 * replaced by the effect "ch.welrorel.javie.RadialGradient2", its class RadialGradient2 in
	 * the same package. The old class has a method convert(Map&lt;String, Object&gt;
	 * propertyMap) that renames its properties to the new effect's when a project is read.
	 */
	String convertTo() default "";

}
