/*
 * Plugs the AVI writer into the shared output action: the constructor passes the menu label and
 * the view, and the overrides supply the default extension, an output object from the injector,
 * and a wizard built on the view's composition and a given output.
 */
package ch.welrorel.javie.app.actions;

import ch.welrorel.javie.app.views.LayerCompositionView;
import ch.welrorel.javie.app.wizards.AVIOutputWizard;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput;

import com.google.inject.Injector;

import org.eclipse.jface.wizard.Wizard;

/**
 * Writes the view's composition to an AVI file (WindowsDirectShowOutput).
 */
public class AVIOutputAction extends AbstractOutputAction<WindowsDirectShowOutput> {

	public AVIOutputAction(LayerCompositionView view) {
		super("AVI...", view);
	}

	@Override
	protected String getDefaultExtension() {
		return ".avi";
	}

	@Override
	protected WindowsDirectShowOutput createOutput(Injector injector) {
		// Whether each call gets a new or a shared instance depends on the injector's binding for
		// WindowsDirectShowOutput.
		return injector.getInstance(WindowsDirectShowOutput.class);
	}

	@Override
	protected Wizard createWizard(WindowsDirectShowOutput output) {
		// The wizard gets the composition from the base action together with the output passed in.
		return new AVIOutputWizard(getComposition(), output);
	}

}
