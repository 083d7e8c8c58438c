package ch.welrorel.javie.app.player;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.MediaItem;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.eclipse.core.runtime.ListenerList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the audio of a media item through a Java Sound line, a chunk at a time. Its time keeper
 * runs on the position of the line (the frames the device has played), so the video follows
 * what is heard. While paused, scrub plays one chunk at a time.
 */
public class AudioThread extends Thread {

	private static final Logger _logger = LoggerFactory.getLogger(AudioThread.class);

	private static final AudioMode AUDIO_MODE = AudioMode.STEREO_48KHZ_INT16;

	/** 1/20 s */
	private static final int CHUNK_FRAMES = AUDIO_MODE.sampleRate / 20;

	private static final Time CHUNK_DURATION = new Time(CHUNK_FRAMES, AUDIO_MODE.sampleRate);

	private final MediaItem _mediaItem;
	private final MediaInput _mediaInput;
	private final SourceDataLine _line;
	private final TimeKeeper _timeKeeper;

	private final Object _monitor = new Object();
	/** The time of the next chunk to play. */
	private Time _time = new Time(0, 1);
	private Time _scrubTime;
	private boolean _playing;
	private boolean _finished;
	private volatile boolean _muted;

	private final ListenerList _playerThreadListeners = new ListenerList();

	@Inject
	private RenderContext _context;

	public AudioThread(MediaItem mediaItem) throws LineUnavailableException {
		super("AudioThread: " + mediaItem.getName());
		InjectorHolder.getInjector().injectMembers(this);
		_mediaItem = mediaItem;
		_mediaInput = mediaItem.getMediaInput();
		AudioFormat format = new AudioFormat(AUDIO_MODE.sampleRate, AUDIO_MODE.sampleSize * 8,
				AUDIO_MODE.channels, true, false);
		_line = AudioSystem.getSourceDataLine(format);
		_line.open(format, CHUNK_FRAMES * AUDIO_MODE.frameSize * 2);
		_timeKeeper = new TimeKeeper(new Supplier<Time>() {
			@Override
			public Time get() {
				return new Time(_line.getLongFramePosition(), AUDIO_MODE.sampleRate);
			}
		});
	}

	public TimeKeeper getTimeKeeper() {
		return _timeKeeper;
	}

	/**
	 * Playback goes on from time; what the line still holds is dropped.
	 */
	public void setTime(Time time) {
		synchronized (_monitor) {
			_time = time;
			if (_playing)
				_line.flush();
			_monitor.notify();
		}
	}

	/**
	 * While paused: plays the chunk at time.
	 */
	public void scrub(Time time) {
		synchronized (_monitor) {
			_scrubTime = time;
			_monitor.notify();
		}
	}

	public void play(boolean play) {
		synchronized (_monitor) {
			if (_playing == play)
				return;
			_playing = play;
			if (play) {
				_line.start();
			} else {
				_line.stop();
				_line.flush();
			}
			_monitor.notify();
		}
	}

	/**
	 * Stops the thread and closes the line.
	 */
	public void finish() {
		synchronized (_monitor) {
			_finished = true;
			_line.stop();
			_line.flush();
			_monitor.notify();
		}
		try {
			join();
		} catch (InterruptedException e) {
		}
		_line.close();
	}

	public boolean isMuted() {
		return _muted;
	}

	public void setMuted(boolean muted) {
		_muted = muted;
	}

	@Override
	public void run() {
		Time duration = _mediaInput.getDuration();
		while (true) {
			Time time;
			boolean scrub;
			synchronized (_monitor) {
				while (!_playing && _scrubTime == null && !_finished) {
					try {
						_monitor.wait();
					} catch (InterruptedException e) {
					}
				}
				if (_finished)
					return;
				scrub = !_playing;
				time = scrub ? _scrubTime : _time;
				_scrubTime = null;
			}

			byte[] data = renderChunk(time);
			if (scrub) {
				_line.start();
				_line.write(data, 0, data.length);
				_line.drain();
				synchronized (_monitor) {
					if (!_playing)
						_line.stop();
				}
				fireThreadRender(time);
				continue;
			}

			_line.write(data, 0, data.length);
			Time next = time.add(CHUNK_DURATION);
			synchronized (_monitor) {
				// a seek (or a stop) during the write: the next chunk is the seek's
				if (_time != time || !_playing)
					continue;
				_time = next;
			}
			fireThreadRender(time);
			if (duration != null && !next.before(duration)) {
				// the end is heard: then waits for a pause or a seek
				_line.drain();
				fireThreadEndOfDuration(duration);
				synchronized (_monitor) {
					while (_playing && _time == next && !_finished) {
						try {
							_monitor.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * The chunk at time as bytes in the line's format (silence when muted).
	 */
	private byte[] renderChunk(Time time) {
		byte[] data = new byte[CHUNK_FRAMES * AUDIO_MODE.frameSize];
		if (_muted)
			return data;
		_context.reset();
		_context.setAudioMode(AUDIO_MODE);
		_context.setAudioFrameCount(CHUNK_FRAMES);
		// a composition is read from the shadow project, which operations change under the write lock
		boolean comp = _mediaItem instanceof CompositionItem;
		if (comp)
			PlayerLock.readLock().lock();
		try {
			IAudioBuffer ab = _mediaInput.getAudioChunk(time);
			ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
					.put((short[]) ab.getData(), 0, ab.getDataLength());
		} catch (Exception e) {
			_logger.error("error getting audio chunk", e);
		} finally {
			if (comp)
				PlayerLock.readLock().unlock();
		}
		return data;
	}

	public void addPlayerThreadListener(PlayerThreadListener listener) {
		_playerThreadListeners.add(listener);
	}

	public void removePlayerThreadListener(PlayerThreadListener listener) {
		_playerThreadListeners.remove(listener);
	}

	private void fireThreadRender(Time time) {
		PlayerThreadEvent event = new PlayerThreadEvent(this, time);
		for (Object l : _playerThreadListeners.getListeners())
			((PlayerThreadListener) l).threadRender(event);
	}

	private void fireThreadEndOfDuration(Time time) {
		PlayerThreadEvent event = new PlayerThreadEvent(this, time);
		for (Object l : _playerThreadListeners.getListeners())
			((PlayerThreadListener) l).threadEndOfDuration(event);
	}
}
