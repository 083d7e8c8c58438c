/*
 * Stand-in (stubs/): a Java Sound MixerProvider for machines without a sound output device. Its
 * one mixer (StubMixer) gives SourceDataLines (StubLine) that consume bytes at the real-time rate
 * of their format. Registered in META-INF/services; the start script puts this jar on the JVM
 * class path only when Probe finds no real mixer with a SourceDataLine.
 */
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {

	private static final StubMixer MIXER = new StubMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == MIXER.getMixerInfo()) {
			return MIXER;
		}
		throw new IllegalArgumentException("not a mixer of this provider: " + info);
	}

}
