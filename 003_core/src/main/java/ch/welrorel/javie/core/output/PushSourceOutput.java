package ch.welrorel.javie.core.output;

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
 * context activated on the calling thread), then finish, also after an error or a cancel.
 */
public abstract class PushSourceOutput extends Output {

	@Inject
	private RenderContext _context;

	@Inject
	private GLGlobal _glGlobal;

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
					if (isVideoEnabled()) {
						_context.reset();
						_context.setColorMode(comp.getColorMode());
						_context.setVideoFrameDuration(frameDuration);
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

}
