package ch.welrorel.javie.app.actions;

import ch.welrorel.javie.app.views.LayerCompositionView;
import ch.welrorel.javie.core.output.JavaImageSequenceOutput;

import com.google.inject.Injector;

/**
 * Outputs the composition as one PNG (a .png name) or BMP file per frame.
 */
public class ImageSequenceOutputAction extends AbstractOutputAction<JavaImageSequenceOutput> {

	public ImageSequenceOutputAction(LayerCompositionView view) {
		super("イメージシーケンス...", view);
	}

	@Override
	protected String getDefaultExtension() {
		return "png";
	}

	@Override
	protected JavaImageSequenceOutput createOutput(Injector injector) {
		return injector.getInstance(JavaImageSequenceOutput.class);
	}
}
