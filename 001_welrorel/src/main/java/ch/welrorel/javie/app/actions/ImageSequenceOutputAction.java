package ch.welrorel.javie.app.actions;

import ch.welrorel.javie.app.views.LayerCompositionView;
import ch.welrorel.javie.core.output.JavaImageSequenceOutput;

import com.google.inject.Injector;

/**
 * Outputs the composition as one PNG (a .png name) or BMP file per frame; with batch, the output
 * is queued for the batch output.
 */
public class ImageSequenceOutputAction extends AbstractOutputAction<JavaImageSequenceOutput> {

	private final boolean _batch;

	public ImageSequenceOutputAction(LayerCompositionView view, boolean batch) {
		super(batch ? "イメージシーケンス (バッチ登録)..." : "イメージシーケンス...", view);
		_batch = batch;
	}

	@Override
	protected String getDefaultExtension() {
		return "png";
	}

	@Override
	protected JavaImageSequenceOutput createOutput(Injector injector) {
		JavaImageSequenceOutput output = injector.getInstance(JavaImageSequenceOutput.class);
		output.setBatch(_batch);
		return output;
	}
}
