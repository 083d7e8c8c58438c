/*
 * Stand-in (stubs/): the sound output stand-in's SourceDataLine. Once started it consumes the
 * bytes written to it at the real-time rate of its format (frame rate × frame size); write blocks
 * while its buffer (half a second unless opened with another size) is full, and the frame and
 * microsecond positions count the frames consumed. When the system property javie.sound.stub.out
 * names a file, the bytes written to every line are appended to it as raw PCM in the line's
 * format (e.g. sox -t raw -r 48000 -e signed -b 16 -c 2 that-file out.wav).
 */
package stubs.sound;

import static javax.sound.sampled.AudioSystem.NOT_SPECIFIED;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public class StubLine implements SourceDataLine {

	private final StubMixer _mixer;
	private final DataLine.Info _info;
	private final List<LineListener> _listeners = new CopyOnWriteArrayList<LineListener>();

	private AudioFormat _format;
	private int _bufferSize;
	private boolean _open;
	private boolean _running;
	private OutputStream _out;

	/** Frames written and frames consumed (fractional: consumption is computed from time). */
	private long _written;
	private double _played;
	private long _lastNanos;
	/** Counts flushes, so that a blocked write returns on one. */
	private long _flushes;

	StubLine(StubMixer mixer, DataLine.Info info, AudioFormat format, int bufferSize) {
		_mixer = mixer;
		_info = info;
		_format = (format != null && format.getSampleRate() > 0 && format.getFrameSize() > 0) ? format
				: new AudioFormat(44100, 16, 2, true, false);
		_bufferSize = bufferSize;
	}

	public void open(AudioFormat format, int bufferSize) {
		synchronized (this) {
			// A second open returns silently here, even with another format; the JDK's own lines
			// throw IllegalStateException when the format differs from the one already open.
			if (_open) {
				return;
			}
			if (!_info.isFormatSupported(format) || format.getFrameSize() <= 0 || format.getFrameRate() <= 0) {
				throw new IllegalArgumentException("unsupported format: " + format);
			}
			_format = format;
			int frameSize = format.getFrameSize();
			_bufferSize = (bufferSize > 0) ? Math.max(bufferSize / frameSize, 1) * frameSize
					: Math.max((int) (format.getFrameRate() / 2), 1) * frameSize;
			_written = 0;
			_played = 0;
			_open = true;
			String out = System.getProperty("javie.sound.stub.out");
			if (out != null && !out.isEmpty()) {
				try {
					_out = new FileOutputStream(out, true);
				} catch (IOException e) {
					System.err.println("sound stand-in: cannot write " + out + ": " + e);
				}
			}
		}
		_mixer.lineOpened(this, true);
		fire(LineEvent.Type.OPEN);
	}

	public void open(AudioFormat format) {
		open(format, NOT_SPECIFIED);
	}

	public void open() {
		open(_format, _bufferSize);
	}

	public void close() {
		synchronized (this) {
			if (!_open) {
				return;
			}
			_open = false;
			_running = false;
			if (_out != null) {
				try {
					_out.close();
				} catch (IOException e) {
				}
				_out = null;
			}
			notifyAll();
		}
		_mixer.lineOpened(this, false);
		fire(LineEvent.Type.CLOSE);
	}

	/** Brings _played up to now. */
	private void update() {
		long now = System.nanoTime();
		if (_running) {
			_played = Math.min(_played + (now - _lastNanos) * (double) _format.getFrameRate() / 1e9, _written);
		}
		_lastNanos = now;
	}

	public int write(byte[] b, int off, int len) {
		int frameSize = _format.getFrameSize();
		if (len % frameSize != 0) {
			throw new IllegalArgumentException("not a whole number of frames: " + len);
		}
		int done = 0;
		synchronized (this) {
			long flushes = _flushes;
			while (done < len && _open && flushes == _flushes) {
				update();
				int space = _bufferSize - (int) (_written - (long) Math.ceil(_played)) * frameSize;
				int n = Math.min(space, len - done);
				if (n > 0) {
					if (_out != null) {
						try {
							_out.write(b, off + done, n);
						} catch (IOException e) {
							_out = null;
						}
					}
					_written += n / frameSize;
					done += n;
				} else {
					long waitMillis = _running ? Math.max(1, (long) (1000.0 * (len - done) / frameSize
							/ _format.getFrameRate())) : 0;
					try {
						wait(Math.min(waitMillis, 10));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
		return done;
	}

	public synchronized void drain() {
		// On a stopped line this returns at once, while the DataLine contract blocks until the
		// line is started and its queued data has been played.
		while (_open && _running) {
			update();
			if (_played >= _written) {
				break;
			}
			try {
				wait(Math.max(1, (long) (1000 * (_written - _played) / _format.getFrameRate())));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	public synchronized void flush() {
		update();
		_written = (long) Math.ceil(_played);
		_played = _written;
		_flushes++;
		notifyAll();
	}

	public void start() {
		synchronized (this) {
			if (!_open || _running) {
				return;
			}
			update();
			_running = true;
			notifyAll();
		}
		fire(LineEvent.Type.START);
	}

	public void stop() {
		synchronized (this) {
			if (!_running) {
				return;
			}
			update();
			_running = false;
			notifyAll();
		}
		fire(LineEvent.Type.STOP);
	}

	public synchronized boolean isRunning() {
		return _running;
	}

	public synchronized boolean isActive() {
		update();
		return _running && _played < _written;
	}

	public AudioFormat getFormat() {
		return _format;
	}

	public int getBufferSize() {
		return _bufferSize;
	}

	public synchronized int available() {
		update();
		return _bufferSize - (int) (_written - (long) Math.ceil(_played)) * _format.getFrameSize();
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public synchronized long getLongFramePosition() {
		update();
		return (long) _played;
	}

	public synchronized long getMicrosecondPosition() {
		update();
		return (long) (_played * 1e6 / _format.getFrameRate());
	}

	public float getLevel() {
		return NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return _info;
	}

	public synchronized boolean isOpen() {
		return _open;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no controls");
	}

	public void addLineListener(LineListener listener) {
		_listeners.add(listener);
	}

	public void removeLineListener(LineListener listener) {
		_listeners.remove(listener);
	}

	private void fire(LineEvent.Type type) {
		LineEvent event = new LineEvent(this, type, getLongFramePosition());
		for (LineListener l : _listeners) {
			l.update(event);
		}
	}

}
