/*
 * Builds a SolidInput whose color supplier always returns the grey and whose size supplier returns
 * the size given at construction.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.MediaInputPlaceholder;
import ch.welrorel.javie.core.services.RenderContext;

import java.util.function.Supplier;

/**
 * A grey still frame standing in for missing media.
 */
public class MediaInputPlaceholderImpl extends SolidInput implements MediaInputPlaceholder {

	private static final Color GREY = new Color(0.5, 0.5, 0.5);

	/**
	 * ImageSequenceItemImpl passes 640x480 here when its first image is missing or cannot be read.
	 */
	public MediaInputPlaceholderImpl(RenderContext context, IVideoRenderSupport support, Size2i size) {
		super(context, support, new Supplier<Color>() {
			@Override
			public Color get() {
				return GREY;
			}
		}, new Supplier<Size2i>() {
			@Override
			public Size2i get() {
				return size;
			}
		});
	}

}
