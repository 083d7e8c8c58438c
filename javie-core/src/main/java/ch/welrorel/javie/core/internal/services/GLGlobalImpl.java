/*
 * Sets up OpenGL once, at construction: it creates a hidden 1x1 GL2 drawable whose context all
 * later contexts and canvases share, reads vendor, limits and extensions from it, and prepares
 * double-buffered canvas capabilities. A RuntimeException or LinkageError during setup is logged,
 * its message is kept as the init error, and the shared drawable is dropped. createContext makes
 * further offscreen contexts that share the shared context. destroyContext either parks them in a
 * pool, once enterPoolMode has set a size, or destroys them with their drawable. getGlobalLock
 * gives all callers one shared lock.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.core.services.GLGlobal;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import com.google.inject.Singleton;
import com.jogamp.common.util.VersionNumberString;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLCapabilitiesImmutable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the offscreen GL2 context that every other context and canvas shares, and what the driver
 * told about itself when it was created. When GL cannot be initialised, getInitError() returns the
 * reason and the other getters return empty values.
 */
@Singleton
public class GLGlobalImpl implements GLGlobal {

	private static final Logger logger = LoggerFactory.getLogger(GLGlobalImpl.class);

	/**
	 * Matches renderers such as "Radeon HD 5770" or "Radeon HD 6950"; it is applied only when the
	 * vendor is AMD/ATI.
	 */
	private static final Pattern RADEON_HD_5K_6K = Pattern.compile(".*Radeon HD [56]\\d\\d\\d.*");

	private final ReentrantLock globalLock = new ReentrantLock();

	private final boolean macosx;

	private final boolean windows;

	private GLProfile profile;

	/**
	 * Null after a failed initialisation, as is sharedContext.
	 */
	private GLAutoDrawable sharedDrawable;

	private GLContext sharedContext;

	private String initError;

	private boolean intel;

	private boolean amdAti;

	private boolean nvidia;

	private boolean radeonHD5k6k;

	/**
	 * These defaults stay in place when initialisation fails, so the getters return empty strings,
	 * zeros and an empty set.
	 */
	private String driverVersion = "";

	private int maxSamples;

	private int maxTextureImageUnits;

	private Set<String> extensions = Collections.emptySet();

	private String report = "";

	private GLCapabilitiesImmutable canvasCapabilities;

	// Contexts made by createContext, each with the offscreen drawable it renders to.
	private final Map<GLContext, GLAutoDrawable> drawables = new IdentityHashMap<GLContext, GLAutoDrawable>();

	// In pool mode destroyed contexts are kept (up to poolSize) and handed out again.
	private int poolSize;

	private final Deque<GLContext> pool = new ArrayDeque<GLContext>();

	public GLGlobalImpl() {
		// Lowercased, so "Mac OS X" and "Windows 10" both match their prefixes.
		String os = System.getProperty("os.name", "").toLowerCase();
		this.macosx = os.startsWith("mac");
		this.windows = os.startsWith("windows");

		try {
			this.profile = GLProfile.get(GLProfile.GL2);
			GLCapabilities caps = new GLCapabilities(this.profile);
			caps.setOnscreen(false);
			this.sharedDrawable = createOffscreenDrawable(caps);
			this.sharedContext = this.sharedDrawable.getContext();
			readDriverInfo();

			// Set only on success; after a failure the canvas capabilities stay null until
			// setCanvasCapabilities is called.
			GLCapabilities canvasCaps = new GLCapabilities(this.profile);
			canvasCaps.setDoubleBuffered(true);
			this.canvasCapabilities = canvasCaps;
		} catch (RuntimeException e) {
			failed(e);
		} catch (LinkageError e) {
			failed(e);
		}
	}

	private void failed(Throwable t) {
		logger.error("OpenGL initialization failed", t);
		String message = t.getMessage();
		// Falls back to toString(), which includes the class name, when the message is null or
		// empty.
		this.initError = (message != null && message.length() > 0) ? message : t.toString();
		// sharedDrawable is assigned before readDriverInfo runs, so a failure while reading driver
		// info still destroys the drawable.
		if (this.sharedDrawable != null) {
			this.sharedDrawable.destroy();
		}
		this.sharedDrawable = null;
		this.sharedContext = null;
	}

	private GLAutoDrawable createOffscreenDrawable(GLCapabilitiesImmutable caps) {
		GLDrawableFactory factory = GLDrawableFactory.getFactory(this.profile);
		// 1x1, since the drawable only has to carry a context.
		GLAutoDrawable drawable = factory.createOffscreenAutoDrawable(null, caps, null, 1, 1);
		// Creates the native context now, so a failure shows here and not at first use.
		drawable.display();
		return drawable;
	}

	private void readDriverInfo() {
		GLContext ctx = this.sharedContext;
		// The context is made current on this thread only for the queries and is released in
		// finally.
		if (ctx.makeCurrent() == GLContext.CONTEXT_NOT_CURRENT) {
			throw new IllegalStateException("cannot make the shared OpenGL context current");
		}
		try {
			GL2 gl = ctx.getGL().getGL2();
			// String.valueOf turns a null string from the driver into "null", so toLowerCase below
			// cannot throw.
			String vendor = String.valueOf(gl.glGetString(GL.GL_VENDOR));
			String renderer = String.valueOf(gl.glGetString(GL.GL_RENDERER));
			String version = String.valueOf(gl.glGetString(GL.GL_VERSION));
			String glslVersion = String.valueOf(gl.glGetString(GL2.GL_SHADING_LANGUAGE_VERSION));

			String vendorLower = vendor.toLowerCase();
			this.intel = vendorLower.contains("intel");
			// A vendor containing "ati technologies" or "amd", or equal to "ati", counts as
			// AMD/ATI.
			this.amdAti = vendorLower.contains("ati technologies") || vendorLower.contains("amd")
					|| vendorLower.equals("ati");
			this.nvidia = vendorLower.contains("nvidia");
			this.radeonHD5k6k = this.amdAti && RADEON_HD_5K_6K.matcher(renderer).matches();

			// The driver's own version, as GL_VERSION gives it after the GL version (e.g. "Mesa
			// 22.3.6" gives 22.3.6); the whole GL_VERSION when there is none.
			VersionNumberString vendorVersion = ctx.getGLVendorVersionNumber();
			this.driverVersion = (vendorVersion != null && !vendorVersion.isZero())
					? vendorVersion.getMajor() + "." + vendorVersion.getMinor() + "." + vendorVersion.getSub()
					: version;

			int[] values = new int[1];
			gl.glGetIntegerv(GL2.GL_MAX_SAMPLES, values, 0);
			this.maxSamples = values[0];
			gl.glGetIntegerv(GL2.GL_MAX_TEXTURE_IMAGE_UNITS, values, 0);
			this.maxTextureImageUnits = values[0];

			Set<String> exts = new LinkedHashSet<String>();
			String extString = ctx.getGLExtensionsString();
			if (extString != null) {
				// Trimmed and then split on runs of whitespace, so "GL_A  GL_B " yields GL_A and
				// GL_B; the LinkedHashSet keeps the driver's order and drops duplicates.
				for (String ext : extString.trim().split("\\s+")) {
					if (ext.length() > 0) {
						exts.add(ext);
					}
				}
			}
			// Unmodifiable, so callers of getExtensions cannot change it.
			this.extensions = Collections.unmodifiableSet(exts);

			// One value per line, extensions indented by four spaces, and a blank line at the end.
			StringBuilder sb = new StringBuilder();
			sb.append("GL_VENDOR: ").append(vendor).append('\n');
			sb.append("GL_RENDERER: ").append(renderer).append('\n');
			sb.append("GL_VERSION: ").append(version).append('\n');
			sb.append("GL_SHADING_LANGUAGE_VERSION: ").append(glslVersion).append('\n');
			sb.append("GL_MAX_SAMPLES: ").append(this.maxSamples).append('\n');
			sb.append("GL_MAX_TEXTURE_IMAGE_UNITS: ").append(this.maxTextureImageUnits).append('\n');
			sb.append("GL_EXTENSIONS:\n");
			for (String ext : this.extensions) {
				sb.append("    ").append(ext).append('\n');
			}
			sb.append('\n');
			this.report = sb.toString();
		} finally {
			ctx.release();
		}
	}

	@Override
	public ReentrantLock getGlobalLock() {
		return this.globalLock;
	}

	@Override
	public String getInitError() {
		return this.initError;
	}

	@Override
	public GLContext getSharedContext() {
		return this.sharedContext;
	}

	@Override
	public boolean isMacOSX() {
		return this.macosx;
	}

	@Override
	public boolean isWindows() {
		return this.windows;
	}

	@Override
	public boolean isIntel() {
		return this.intel;
	}

	@Override
	public boolean isAmdAti() {
		return this.amdAti;
	}

	@Override
	public boolean isNvidia() {
		return this.nvidia;
	}

	@Override
	public boolean isRadeonHD5k6k() {
		return this.radeonHD5k6k;
	}

	@Override
	public String getDriverVersion() {
		return this.driverVersion;
	}

	@Override
	public int getMaxSamples() {
		return this.maxSamples;
	}

	@Override
	public int getMaxTextureImageUnits() {
		return this.maxTextureImageUnits;
	}

	@Override
	public Set<String> getExtensions() {
		return this.extensions;
	}

	@Override
	public String getReport() {
		return this.report;
	}

	/**
	 * A size of 0 or less leaves pooling off, since destroyContext pools only while poolSize > 0.
	 */
	@Override
	public synchronized void enterPoolMode(int poolSize) {
		this.poolSize = poolSize;
	}

	@Override
	public synchronized GLContext createContext() {
		// A pooled context is handed out as it was parked, still paired with its drawable in
		// drawables.
		GLContext pooled = this.pool.pollFirst();
		if (pooled != null) {
			return pooled;
		}
		GLCapabilities caps = new GLCapabilities(this.profile);
		caps.setOnscreen(false);
		GLDrawableFactory factory = GLDrawableFactory.getFactory(this.profile);
		GLAutoDrawable drawable = factory.createOffscreenAutoDrawable(null, caps, null, 1, 1);
		// Sharing with sharedContext makes textures and shaders created in one context usable in
		// the others.
		GLContext ctx = drawable.createContext(this.sharedContext);
		// Puts the new shared context on the drawable; true destroys the context the drawable had
		// before.
		drawable.setContext(ctx, true);
		this.drawables.put(ctx, drawable);
		return ctx;
	}

	@Override
	public synchronized void destroyContext(GLContext ctx) {
		// Only contexts made by createContext are pooled, and only while the pool holds fewer than
		// poolSize; with a size of 2, the third context destroyed is really destroyed.
		if (this.poolSize > 0 && this.pool.size() < this.poolSize && this.drawables.containsKey(ctx)) {
			this.pool.addLast(ctx);
			return;
		}
		GLAutoDrawable drawable = this.drawables.remove(ctx);
		if (drawable != null) {
			drawable.destroy();
		} else {
			// A context not made by createContext has no drawable here and is destroyed directly.
			ctx.destroy();
		}
	}

	@Override
	public GLCapabilitiesImmutable getCanvasCapabilities() {
		return this.canvasCapabilities;
	}

	@Override
	public void setCanvasCapabilities(GLCapabilitiesImmutable caps) {
		this.canvasCapabilities = caps;
	}

	@Override
	public GLCanvas createCanvas() {
		// Each canvas shares the shared context, so it can draw textures created in other
		// contexts.
		GLCanvas canvas = new GLCanvas(this.canvasCapabilities);
		canvas.setSharedContext(this.sharedContext);
		return canvas;
	}

}
