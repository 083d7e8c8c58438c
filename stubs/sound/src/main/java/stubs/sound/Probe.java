/*
 * Stand-in (stubs/): run by the start script (java -cp <this jar> stubs.sound.Probe); exits with 0
 * when a real mixer (not the stand-in) gives a SourceDataLine, 1 otherwise.
 */
package stubs.sound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class Probe {

	public static void main(String[] args) {
		Line.Info lineInfo = new Line.Info(SourceDataLine.class);
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			try {
				Mixer mixer = AudioSystem.getMixer(info);
				if (!(mixer instanceof StubMixer) && mixer.isLineSupported(lineInfo)) {
					System.exit(0);
				}
			} catch (RuntimeException e) {
				// a mixer that fails counts as none
			}
		}
		System.exit(1);
	}

}
