/*
 * Holds a layer composition's size, color mode, frame duration, duration and ordered layers. Video
 * rendering is handed to the injected LayerCompositionRenderer, while audio is mixed here from the
 * render context's time, audio mode and frame count. Only media item layers whose item's media
 * input reports audio take part in the mix and in isAudioAvailable, and both find them through
 * audioInput.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.MediaItemLayer;
import ch.welrorel.javie.core.expression.ExpressionEngine;
import ch.welrorel.javie.core.services.AudioRenderSupport;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.arnx.jsonic.JSONHint;

import org.mozilla.javascript.Scriptable;

public class LayerCompositionImpl extends AbstractElement implements LayerComposition {

	private Size2i _size;

	private ColorMode _colorMode;

	private Time _frameDuration;

	private Time _duration;

	private List<Layer> _layers = new ArrayList<Layer>();

	@Inject
	private LayerCompositionRenderer _renderer;

	@Inject
	private RenderContext _context;

	@Inject
	private AudioRenderSupport _arSupport;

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

	/**
	 * Null for any layer that is not a media item layer, whose item has no media input, or whose
	 * input reports no audio.
	 */
	private static MediaInput audioInput(Layer layer) {
		MediaInput input = (layer instanceof MediaItemLayer) ? ((MediaItemLayer) layer).getItem().getMediaInput() : null;
		return (input != null && input.isAudioAvailable()) ? input : null;
	}

	@JSONHint(ignore = true)
	public boolean isAudioAvailable() {
		// True at the first layer with audio; an empty layer list gives false.
		for (Layer layer : _layers) {
			if (audioInput(layer) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums the chunks of the audio layers over the frames where each is shown (from its in point up
	 * to its out point), clipped to the range of the data type.
	 */
	public IAudioBuffer renderAudioChunk() {
		Time time = _context.getTime();
		AudioMode mode = _context.getAudioMode();
		int frameCount = _context.getAudioFrameCount();
		// The mix starts cleared, so frames that no layer covers stay silent.
		IAudioBuffer mix = _arSupport.createAudioBuffer();
		_arSupport.clear(mix);
		for (Layer layer : _layers) {
			MediaInput input = audioInput(layer);
			if (input == null) {
				continue;
			}
			// frame i of the chunk is at time + i * sampleDuration
			int from = (int) Math.max(0, -time.subtract(layer.getInPoint()).toFrameNumber(mode.sampleDuration));
			// The out point's frame, capped at the chunk's frame count; from >= to means the layer
			// is not shown anywhere in this chunk.
			int to = (int) Math.min(frameCount, -time.subtract(layer.getOutPoint()).toFrameNumber(mode.sampleDuration));
			if (from >= to) {
				continue;
			}
			// The chunk is requested at the layer's own time, the composition time less its start
			// time, so its frame i lines up with frame i of the mix.
			IAudioBuffer ab = input.getAudioChunk(time.subtract(layer.getStartTime()));
			// Samples are interleaved, so frame indices are multiplied by the channel count:
			// frames 10 to 20 in stereo cover indices 20 to 40.
			for (int i = from * mode.channels, n = to * mode.channels; i < n; i++) {
				switch (mode.dataType) {
				case SHORT:
					short[] s = (short[]) mix.getData();
					// The sum is done in int before clamping, so 30000 + 10000 becomes 32767
					// instead of wrapping negative.
					s[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s[i] + ((short[]) ab.getData())[i]));
					break;
				case INT:
					int[] d = (int[]) mix.getData();
					// Widened to long for the same reason; float samples are summed without
					// clamping.
					d[i] = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) d[i] + ((int[]) ab.getData())[i]));
					break;
				default:
					((float[]) mix.getData())[i] += ((float[]) ab.getData())[i];
					break;
				}
			}
		}
		return mix;
	}

}
