package ch.welrorel.javie.core;

import ch.welrorel.javie.api.ICamera;
import ch.welrorel.javie.api.Size2i;

/**
 * The camera of a layer composition frame. getProjection3D and getModelView3D are OpenGL
 * matrices (column by column) in full-resolution composition pixels, for a viewport of the
 * composition's size; the ICamera matrices are for the viewport at the render resolution.
 */
public class Camera implements ICamera {

	private final Size2i _compSize;

	private final double _scale;

	private final double[] _projection;

	private final double[] _modelView;

	public Camera(Size2i compSize, double scale, double[] projection, double[] modelView) {
		_compSize = compSize;
		_scale = scale;
		_projection = projection.clone();
		_modelView = modelView.clone();
	}

	public double[] getProjection3D() {
		return _projection.clone();
	}

	public double[] getModelView3D() {
		return _modelView.clone();
	}

	public Size2i getViewportSize() {
		return new Size2i((int) Math.ceil(_compSize.width * _scale), (int) Math.ceil(_compSize.height * _scale));
	}

	public void getProjectionMatrix(double[] matrix) {
		System.arraycopy(_projection, 0, matrix, 0, 16);
	}

	public void getModelViewMatrix(double[] matrix) {
		// the model view takes render-resolution pixels: its first three columns are divided by
		// the scale
		for (int i = 0; i < 16; i++) {
			matrix[i] = (i < 12) ? _modelView[i] / _scale : _modelView[i];
		}
	}

}
