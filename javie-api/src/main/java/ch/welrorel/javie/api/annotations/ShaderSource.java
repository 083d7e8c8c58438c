package ch.welrorel.javie.api.annotations;

import ch.welrorel.javie.api.ShaderType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static field holding GLSL source as a shader: a String[] of lines, or a String naming
 * a source file (FractalNoise.noise is "noise.frag"). The shader is named after its class and
 * field, "pkg.Class.FIELD", and a program is looked up with
 * IShaderRegistry.getProgram(Class, "FIELD").
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ShaderSource {

	/**
	 * True if the source is built into a program of its own; false for a source that is only
	 * attached to other programs.
	 */
	boolean program() default true;

	/**
	 * Names of the sources linked into this program along with it: either a full name
	 * "pkg.Class.FIELD" or the bare name of a field of the same class.
	 */
	String[] attach() default {};

	ShaderType type() default ShaderType.FRAGMENT_SHADER;

}
