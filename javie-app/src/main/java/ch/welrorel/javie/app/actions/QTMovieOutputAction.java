/*
 * Plugs the QuickTime movie writer into the shared output action: the constructor passes the menu
 * label and the view, and the overrides supply the default extension, an output object from the
 * injector, and a wizard built on the view's composition and a given output.
 */
package ch.welrorel.javie.app.actions;

import ch.welrorel.javie.app.views.LayerCompositionView;
import ch.welrorel.javie.app.wizards.QTMovieOutputWizard;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput;

import com.google.inject.Injector;

import org.eclipse.jface.wizard.Wizard;

/**
 * Writes the view's composition to a QuickTime movie (MacOSXQTMovieOutput).
 */
public class QTMovieOutputAction extends AbstractOutputAction<MacOSXQTMovieOutput> {

	public QTMovieOutputAction(LayerCompositionView view) {
		super("QuickTime ムービー...", view);
	}

	@Override
	protected String getDefaultExtension() {
		return ".mov";
	}

	@Override
	protected MacOSXQTMovieOutput createOutput(Injector injector) {
		// Whether each call gets a new or a shared instance depends on the injector's binding for
		// MacOSXQTMovieOutput.
		return injector.getInstance(MacOSXQTMovieOutput.class);
	}

	@Override
	protected Wizard createWizard(MacOSXQTMovieOutput output) {
		// The wizard gets the composition from the base action together with the output passed in.
		return new QTMovieOutputWizard(getComposition(), output);
	}

}
