package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.expression.ExpressionEngine;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.arnx.jsonic.JSONHint;

import org.mozilla.javascript.Scriptable;

public class LayerCompositionImpl implements LayerComposition {

	private String _id = UUID.randomUUID().toString();

	private Size2i _size;

	private ColorMode _colorMode;

	private Time _frameDuration;

	private Time _duration;

	private List<Layer> _layers = new ArrayList<Layer>();

	@Inject
	private LayerCompositionRenderer _renderer;

	/**
	 * Saved as "CLASS", see AbstractItem.
	 */
	@JSONHint(name = "CLASS")
	public String getElementClass() {
		return getClass().getInterfaces()[0].getSimpleName();
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public Size2i getSize() {
		return _size;
	}

	public void setSize(Size2i size) {
		_size = size;
	}

	public ColorMode getColorMode() {
		return _colorMode;
	}

	public void setColorMode(ColorMode colorMode) {
		_colorMode = colorMode;
	}

	public Time getFrameDuration() {
		return _frameDuration;
	}

	public void setFrameDuration(Time frameDuration) {
		_frameDuration = frameDuration;
	}

	public Time getDuration() {
		return _duration;
	}

	public void setDuration(Time duration) {
		_duration = duration;
	}

	public List<Layer> getLayers() {
		return _layers;
	}

	public void setLayers(List<Layer> layers) {
		_layers = layers;
	}

	public void prepareExpression(Scriptable scope) {
		ExpressionEngine.prepare(this, scope);
	}

	public IVideoBuffer renderVideoFrame() {
		return _renderer.renderVideoFrame(this);
	}

}
