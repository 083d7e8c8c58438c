package ch.welrorel.javie.core;

import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.core.internal.VideoEffectPipeline;
import ch.welrorel.javie.core.services.EffectRegistry;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Injector;

/**
 * The base of the generated effect exteriors (see internal.templates.EffectTemplate). The
 * exterior holds the interior, an instance of the @Effect class, which a child injector of the
 * exterior's injector creates so that the interior can be given its own contexts.
 */
public abstract class AbstractEffect implements Effect {

	protected final Object _interior;

	private final EffectRegistry _effectRegistry;

	private String _name;

	protected AbstractEffect(Injector injector, EffectRegistry effectRegistry) {
		_effectRegistry = effectRegistry;
		_interior = injector.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bindContexts(binder());
			}
		}).getInstance(getInteriorClass());
		EffectDescriptor ed = effectRegistry.getEffectDescriptor(getType());
		_name = (ed != null) ? ed.getLabel() : getType();
	}

	/**
	 * Binds what the interior is given for this effect: IVideoEffectContext, valid while a
	 * VideoEffectPipeline runs the effect.
	 */
	private void bindContexts(Binder binder) {
		binder.bind(IVideoEffectContext.class).toInstance(new VideoEffectPipeline.Context(this));
	}

	protected abstract Class<?> getInteriorClass();

	public abstract String getType();

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public void afterDecode(Project p) throws ProjectDecodeException {
		for (PropertyDescriptor pd : _effectRegistry.getEffectDescriptor(getType()).getPropertyDescriptors()) {
			pd.afterDecode(p, this);
		}
	}

}
