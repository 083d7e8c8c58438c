/*
 * Creates audio buffers sized by the render context's audio mode and frame count, and zeroes whole
 * buffers or ranges of frames, whatever their sample type.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.core.internal.AudioBufferImpl;
import ch.welrorel.javie.core.services.AudioRenderSupport;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;

import java.util.Arrays;

public class AudioRenderSupportImpl implements AudioRenderSupport {

	@Inject
	private RenderContext _context;

	public IAudioBuffer createAudioBuffer() {
		return new AudioBufferImpl(_context.getAudioMode(), _context.getAudioFrameCount());
	}

	public void clear(IAudioBuffer ab) {
		// Data length counts samples over all channels, so 2048 stereo samples make 1024 frames.
		clear(ab, 0, ab.getDataLength() / ab.getAudioMode().channels);
	}

	public void clear(IAudioBuffer ab, int frameOffset, int frameCount) {
		int channels = ab.getAudioMode().channels;
		// Samples are interleaved: frame 10 of a stereo buffer starts at sample 20.
		int from = frameOffset * channels, to = (frameOffset + frameCount) * channels;
		Object data = ab.getData();
		if (data instanceof short[]) {
			Arrays.fill((short[]) data, from, to, (short) 0);
		} else if (data instanceof int[]) {
			Arrays.fill((int[]) data, from, to, 0);
		} else {
			// Data that is neither short[] nor int[] is taken to be float[].
			Arrays.fill((float[]) data, from, to, 0f);
		}
	}

}
