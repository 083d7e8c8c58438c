/*
 * Wraps a single settings page in a wizard for a QuickTime movie output. The page starts from the
 * composition and the output's current file; Finish copies the page's file, batch, video and audio
 * choices onto the output.
 */
package ch.welrorel.javie.app.wizards;

import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput;

import org.eclipse.jface.wizard.Wizard;

/**
 * Shows QTMovieOutputSettingsWizardPage; Finish hands its choices to the output and keeps them
 * as the defaults of the next page.
 */
public class QTMovieOutputWizard extends Wizard {

	private final MacOSXQTMovieOutput _output;

	private final QTMovieOutputSettingsWizardPage _page;

	public QTMovieOutputWizard(Composition composition, MacOSXQTMovieOutput output) {
		setWindowTitle("QuickTime 出力");
		_output = output;
		_page = new QTMovieOutputSettingsWizardPage(composition, output.getFile());
		addPage(_page);
	}

	@Override
	public boolean performFinish() {
		_output.setFile(_page.getFile());
		_output.setBatch(_page.isBatch());
		_output.setVideoEnabled(_page.isVideoEnabled());
		_output.setVideoChannels(_page.getVideoChannels());
		_output.setColorMatte(_page.getColorMatte());
		_output.setVideoCompressorSettings(_page.getVideoCompressorSettings());
		_output.setAudioEnabled(_page.isAudioEnabled());
		_output.setAudioMode(_page.getAudioMode());
		// Unlike the AVI wizard, the audio compressor settings are also copied here.
		_output.setAudioCompressorSettings(_page.getAudioCompressorSettings());
		_page.saveDefaults();
		// Returns true without checking the page's values, so Finish always closes the dialog.
		return true;
	}

}
