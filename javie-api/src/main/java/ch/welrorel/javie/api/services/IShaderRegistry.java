package ch.welrorel.javie.api.services;

import ch.welrorel.javie.api.IShaderProgram;

/**
 * The shader programs built from @ShaderSource fields.
 */
public interface IShaderRegistry {

	/**
	 * The program built from the @ShaderSource field name of clazz, or null if there is none.
	 */
	public IShaderProgram getProgram(Class<?> clazz, String name);

}
