package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.services.IAntiAliasSupport;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.api.services.IBlendSupport;
import ch.welrorel.javie.api.services.IBlurSupport;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.ITexture1DSupport;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.services.RenderContext;
import ch.welrorel.javie.core.services.ShaderBuilder;

import com.google.inject.AbstractModule;

/**
 * The bindings of the render services (GLGlobal is bound beside it). The implementations are
 * singletons but BlendSupportImpl: each user gets one, as it may switch its programs class.
 */
public class RenderModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(RenderContext.class).to(RenderContextImpl.class);
		bind(IArrayPools.class).to(ArrayPoolsImpl.class);
		bind(IVideoRenderSupport.class).to(VideoRenderSupportImpl.class);
		bind(IShaderRegistry.class).to(ShaderRegistryImpl.class);
		bind(ShaderBuilder.class).to(ShaderRegistryImpl.class);
		bind(IBlendSupport.class).to(BlendSupportImpl.class);
		bind(ITexture1DSupport.class).to(Texture1DSupportImpl.class);
		bind(IBlurSupport.class).to(BlurSupportImpl.class);
		bind(IAntiAliasSupport.class).to(AntiAliasSupportImpl.class);
	}

}
