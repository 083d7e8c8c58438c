package ch.welrorel.javie.api;

/**
 * A linked GLSL program, obtained from IShaderRegistry.
 */
public interface IShaderProgram {

	/**
	 * Makes this program current, runs operation, and restores the program that was current
	 * before, also when operation throws.
	 */
	public void useProgram(Runnable operation);

	/**
	 * The location of the named uniform, or -1 if the program has no such active uniform.
	 */
	public int getUniformLocation(String name);

	/**
	 * The location of the named vertex attribute, or -1 if the program has no such active
	 * attribute.
	 */
	public int getAttributeLocation(String name);

}
