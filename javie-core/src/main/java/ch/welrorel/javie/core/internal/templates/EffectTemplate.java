/*
 * Bare Effect subclass built by Guice injection: the injected Injector and EffectRegistry go
 * straight to AbstractEffect, getInteriorClass and getType throw Error on any call, and the three
 * public effect methods return null.
 */
package ch.welrorel.javie.core.internal.templates;

import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.core.AbstractEffect;
import ch.welrorel.javie.core.services.EffectRegistry;

import com.google.inject.Inject;
import com.google.inject.Injector;

import net.arnx.jsonic.JSONHint;

/**
 * Template for Effect classes.
 */
@SuppressWarnings("unused")
class EffectTemplate extends AbstractEffect {
	@Inject
	public EffectTemplate(Injector injector, EffectRegistry effectRegistry) {
		super(injector, effectRegistry);
	}

	@Override
	protected Class<?> getInteriorClass() {
		throw new Error();
	}

	/**
	 * JSONHint serializes this getter under the JSON property name TYPE.
	 */
	@Override
	@JSONHint(name="TYPE")
	public String getType() {
		throw new Error();
	}

	/**
	 * JSONHint with ignore=true keeps this getter out of JSON output.
	 */
	@JSONHint(ignore=true)
	public VideoBounds getVideoBounds() {
		return null;
	};

	public IVideoBuffer doVideoEffect() {
		return null;
	};

	public IAudioBuffer doAudioEffect() {
		return null;
	};
}
