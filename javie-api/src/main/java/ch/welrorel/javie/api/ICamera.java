package ch.welrorel.javie.api;

/**
 * The composition camera as seen by effects.
 */
public interface ICamera {

	/**
	 * The size of the viewport the matrices are made for.
	 */
	public Size2i getViewportSize();

	/**
	 * Writes the projection matrix into the first 16 elements of matrix, in OpenGL order (column
	 * by column), ready for glLoadMatrixd.
	 */
	public void getProjectionMatrix(double[] matrix);

	/**
	 * Writes the model view matrix into the first 16 elements of matrix, in OpenGL order.
	 */
	public void getModelViewMatrix(double[] matrix);

}
