package ch.welrorel.javie.app.actions;

import ch.welrorel.javie.app.views.LayerCompositionView;
import ch.welrorel.javie.core.output.Javie2MMDOutput;

import com.google.inject.Injector;

/**
 * Outputs the camera of the composition as an MMD camera motion (VMD) file.
 */
public class MMDCameraOutputAction extends AbstractOutputAction<Javie2MMDOutput> {

	public MMDCameraOutputAction(LayerCompositionView view) {
		super("MMDカメラモーション...", view);
	}

	@Override
	protected String getDefaultExtension() {
		return "vmd";
	}

	@Override
	protected Javie2MMDOutput createOutput(Injector injector) {
		return injector.getInstance(Javie2MMDOutput.class);
	}
}
