package ch.welrorel.javie.core.output;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.misc.AtiIntelLock;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;

/**
 * An output that is pushed the frames of its composition in order: initialize, writeVideo for
 * each frame (rendered at full resolution in the composition's color mode, through a render
 * context activated on the calling thread) and, when audio is enabled and the composition has
 * some, writeAudio with the audio up to the next frame (numbered in audio frames of the audio
 * mode), then finish, also after an error or a cancel.
 */
public abstract class PushSourceOutput extends Output {

	@Inject
	private RenderContext _context;

	@Inject
	private GLGlobal _glGlobal;

	private AudioMode _audioMode = AudioMode.STEREO_48KHZ_INT16;

	public AudioMode getAudioMode() {
		return _audioMode;
	}

	public void setAudioMode(AudioMode audioMode) {
		_audioMode = audioMode;
	}

	protected abstract void initialize();

	protected abstract void finish();

	protected abstract void writeVideo(long frameNumber, Time time, IVideoBuffer vb);

	protected abstract void writeAudio(long frameNumber, Time time, IAudioBuffer ab);

	@Override
	public void doOutput(ProgressMonitor monitor) {
		Composition comp = getComposition();
		Time frameDuration = comp.getFrameDuration();
		long numFrames = comp.getDuration().toFrameNumber(frameDuration);
		AtiIntelLock lock = AtiIntelLock.get(_glGlobal);

		_context.activate();
		try {
			monitor.beginTask((int) numFrames);
			initialize();
			try {
				for (long i = 0; i < numFrames && !monitor.isCanceled(); i++) {
					Time time = Time.fromFrameNumber(i, frameDuration);
					_context.reset();
					_context.setColorMode(comp.getColorMode());
					_context.setVideoFrameDuration(frameDuration);
					_context.setAudioMode(_audioMode);
					_context.setAudioAnimationRate(_audioMode.sampleRate / 100);
					if (isVideoEnabled()) {
						_context.setTime(time);
						comp.prepareExpression(_context.createInitialExpressionScope(comp));
						lock.lock();
						try {
							IVideoBuffer vb = comp.renderVideoFrame();
							try {
								writeVideo(i, time, vb);
							} finally {
								vb.dispose();
							}
						} finally {
							lock.unlock();
						}
					}
					if (isAudioEnabled() && comp.isAudioAvailable()) {
						Time sampleDuration = _audioMode.sampleDuration;
						long audioFrame = time.toFrameNumber(sampleDuration);
						Time audioTime = Time.fromFrameNumber(audioFrame, sampleDuration);
						_context.setTime(audioTime);
						_context.setAudioFrameCount((int) (Time.fromFrameNumber(i + 1, frameDuration)
								.toFrameNumber(sampleDuration) - audioFrame));
						comp.prepareExpression(_context.createInitialExpressionScope(comp));
						writeAudio(audioFrame, audioTime, comp.renderAudioChunk());
					}
					monitor.currentWork((int) (i + 1));
				}
			} finally {
				finish();
			}
		} finally {
			_context.deactivate();
			monitor.done();
		}
	}

	private VideoChannels _videoChannels = VideoChannels.RGB;

	private ch.welrorel.javie.api.Color _colorMatte = ch.welrorel.javie.api.Color.BLACK;

	public void setVideoChannels(VideoChannels videoChannels) {
		_videoChannels = videoChannels;
	}

	public void setColorMatte(ch.welrorel.javie.api.Color colorMatte) {
		_colorMatte = colorMatte;
	}

	/**
	 * The frame as 8 bit B, G, R, A bytes in the rows of the buffer, in the video channels: RGB
	 * (alpha 255), ALPHA (the alpha as grey), RGBA_STRAIGHT (colours divided by alpha) or
	 * RGBA_PREMULTIPLIED (over the colour matte: c + (1 - a) * matte).
	 */
	protected byte[] toBGRA8(IVideoBuffer vb) {
		Object array = vb.getArray();
		int n = vb.getBounds().width * vb.getBounds().height * 4;
		double[] matte = { _colorMatte.b, _colorMatte.g, _colorMatte.r };
		byte[] out = new byte[n];
		double[] p = new double[4];
		for (int i = 0; i < n; i += 4) {
			for (int c = 0; c < 4; c++) {
				p[c] = (array instanceof byte[]) ? (((byte[]) array)[i + c] & 0xff) / 255.0
						: (array instanceof short[]) ? (((short[]) array)[i + c] & 0xffff) / 65535.0
						: ((float[]) array)[i + c];
			}
			double a = p[3];
			for (int c = 0; c < 4; c++) {
				double v = (c == 3) ? ((_videoChannels == VideoChannels.RGB || _videoChannels == VideoChannels.ALPHA) ? 1 : a)
						: (_videoChannels == VideoChannels.ALPHA) ? a
						: (_videoChannels == VideoChannels.RGBA_STRAIGHT) ? (a > 0 ? p[c] / a : 0)
						: (_videoChannels == VideoChannels.RGBA_PREMULTIPLIED) ? p[c] + (1 - a) * matte[c] : p[c];
				out[i + c] = (byte) Math.round(Math.max(0, Math.min(1, v)) * 255);
			}
		}
		return out;
	}

}
