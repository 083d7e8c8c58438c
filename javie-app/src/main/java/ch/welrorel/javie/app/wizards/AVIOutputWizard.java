/*
 * Wraps a single settings page in a wizard for a DirectShow output. The page starts from the
 * composition and the output's current file; Finish copies the page's file, batch, video and audio
 * choices onto the output.
 */
package ch.welrorel.javie.app.wizards;

import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput;

import org.eclipse.jface.wizard.Wizard;

/**
 * Shows AVIOutputSettingsWizardPage; Finish hands its choices to the output and keeps them as
 * the defaults of the next page.
 */
public class AVIOutputWizard extends Wizard {

	private final WindowsDirectShowOutput _output;

	private final AVIOutputSettingsWizardPage _page;

	public AVIOutputWizard(Composition composition, WindowsDirectShowOutput output) {
		setWindowTitle("AVI 出力");
		_output = output;
		_page = new AVIOutputSettingsWizardPage(composition, output.getFile());
		addPage(_page);
	}

	@Override
	public boolean performFinish() {
		// Returns true without checking the page's values, so Finish always closes the dialog.
		_output.setFile(_page.getFile());
		_output.setBatch(_page.isBatch());
		_output.setVideoEnabled(_page.isVideoEnabled());
		_output.setVideoChannels(_page.getVideoChannels());
		_output.setColorMatte(_page.getColorMatte());
		_output.setVideoCompressorSettings(_page.getVideoCompressorSettings());
		_output.setAudioEnabled(_page.isAudioEnabled());
		_output.setAudioMode(_page.getAudioMode());
		// Called only from Finish, so Cancel leaves the stored defaults as they were.
		_page.saveDefaults();
		return true;
	}

}
