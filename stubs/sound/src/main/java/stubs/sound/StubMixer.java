/*
 * Stand-in (stubs/): the sound output stand-in's mixer. It gives any number of SourceDataLines
 * (StubLine) for PCM formats of any rate and channel count, and nothing else.
 */
package stubs.sound;

import static javax.sound.sampled.AudioSystem.NOT_SPECIFIED;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class StubMixer implements Mixer {

	private static final Mixer.Info INFO = new Mixer.Info("Javie sound stand-in", "Javie",
			"consumes audio at the real-time rate; no sound device", "1.0") {};

	private static final DataLine.Info LINE_INFO;

	static {
		List<AudioFormat> formats = new ArrayList<AudioFormat>();
		formats.add(new AudioFormat(Encoding.PCM_SIGNED, NOT_SPECIFIED, 8, NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED, false));
		formats.add(new AudioFormat(Encoding.PCM_UNSIGNED, NOT_SPECIFIED, 8, NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED, false));
		for (int bits = 16; bits <= 32; bits += 8) {
			for (boolean bigEndian : new boolean[] { false, true }) {
				formats.add(new AudioFormat(Encoding.PCM_SIGNED, NOT_SPECIFIED, bits, NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED, bigEndian));
				if (bits == 32) {
					formats.add(new AudioFormat(Encoding.PCM_FLOAT, NOT_SPECIFIED, bits, NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED, bigEndian));
				}
			}
		}
		LINE_INFO = new DataLine.Info(SourceDataLine.class, formats.toArray(new AudioFormat[0]),
				NOT_SPECIFIED, NOT_SPECIFIED);
	}

	private final List<Line> _lines = new ArrayList<Line>();

	private boolean _open;

	synchronized void lineOpened(Line line, boolean open) {
		if (open) {
			_lines.add(line);
		} else {
			_lines.remove(line);
		}
	}

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { LINE_INFO };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return info.matches(LINE_INFO) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		return info.matches(LINE_INFO);
	}

	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (!isLineSupported(info)) {
			throw new IllegalArgumentException("not supported: " + info);
		}
		AudioFormat format = null;
		int bufferSize = NOT_SPECIFIED;
		if (info instanceof DataLine.Info) {
			DataLine.Info dli = (DataLine.Info) info;
			format = (dli.getFormats().length > 0) ? dli.getFormats()[0] : null;
			bufferSize = dli.getMaxBufferSize();
		}
		return new StubLine(this, LINE_INFO, format, bufferSize);
	}

	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? NOT_SPECIFIED : 0;
	}

	public synchronized Line[] getSourceLines() {
		return _lines.toArray(new Line[0]);
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("synchronization is not supported");
	}

	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("synchronization is not supported");
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	public void open() {
		_open = true;
	}

	public void close() {
		_open = false;
	}

	public boolean isOpen() {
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

	/**
	 * Listeners are dropped, so this mixer's open and close send no OPEN or CLOSE event, unlike
	 * the Line contract, under which those events go to the added listeners.
	 */
	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}

}
