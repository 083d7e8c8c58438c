package ch.welrorel.javie.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an effect class as a property. The values are text: value is the default
 * ("1,0,0" for a color, "RGB" for an enum constant, "30,30" for a vector), min and max bound
 * numeric and vector properties. An empty string means no default (zero, false, black or the
 * first enum constant) or no bound.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

	String value() default "";

	String min() default "";

	String max() default "";

}
