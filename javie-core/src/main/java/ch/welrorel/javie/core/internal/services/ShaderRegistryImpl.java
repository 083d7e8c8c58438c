/*
 * Builds GL shader programs from @ShaderSource static fields in two phases. First it reads every
 * annotated field of the indexed classes into Source objects, under the binary name and also the
 * canonical name. Then, with the render context active, it compiles each source reached from a
 * program and links the program. Compiled shaders are shared between programs and deleted at the
 * end. Programs that link are kept for getProgram, and all errors are thrown together once the
 * build is done.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IShaderSourceFactory;
import ch.welrorel.javie.api.ShaderType;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.core.services.RenderContext;
import ch.welrorel.javie.core.services.ShaderBuildException;
import ch.welrorel.javie.core.services.ShaderBuilder;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.jogamp.opengl.GL2;

import org.scannotation.AnnotationDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a shader object for each @ShaderSource field of the scanned classes and a program for
 * each field marked program, linked with the sources it attaches; keeps the programs by class
 * and field name. A source is named "pkg.Class.FIELD" (a nested class by its binary or its
 * canonical name); an attach name without a dot names a field of the same class.
 */
@Singleton
public class ShaderRegistryImpl implements IShaderRegistry, ShaderBuilder {

	private static final Logger logger = LoggerFactory.getLogger(ShaderRegistryImpl.class);

	/**
	 * Keyed by binary class name plus field name, the form that both readSource and getProgram
	 * build with Class.getName().
	 */
	private final Map<String, IShaderProgram> _programs = new ConcurrentHashMap<>();

	@Inject
	private RenderContext _context;

	/**
	 * Returns null for a field that was never built or whose build failed.
	 */
	public IShaderProgram getProgram(Class<?> clazz, String name) {
		return _programs.get(clazz.getName() + "." + name);
	}

	/**
	 * Sources are compared by identity, so one Source stored under a binary and a canonical name
	 * still counts once in the sets and maps of buildShaders.
	 */
	private static class Source implements IShaderSourceFactory {
		final String name;
		final ShaderSource annotation;
		final String[] attach;
		final String[] source;

		Source(String name, ShaderSource annotation, String[] attach, String[] source) {
			this.name = name;
			this.annotation = annotation;
			this.attach = attach;
			this.source = source;
		}

		public String getName() {
			return name;
		}

		public ShaderType getType() {
			return annotation.type();
		}

		public boolean isProgram() {
			return annotation.program();
		}

		public String[] getAttach() {
			return attach;
		}

		public String[] getSource() {
			return source;
		}
	}

	public void buildShaders(AnnotationDB annotationDb, ClassLoader classLoader) throws ShaderBuildException {
		List<String> errors = new ArrayList<>();
		Map<String, Source> sources = new HashMap<>();
		Set<String> classNames = annotationDb.getAnnotationIndex().get(ShaderSource.class.getName());
		// A sorted copy gives a fixed build and error order; a null index entry, meaning no
		// annotated class, becomes an empty set.
		for (String className : new TreeSet<>(classNames != null ? classNames : new TreeSet<String>())) {
			Class<?> c;
			try {
				// The class is initialized so that its static fields hold their values when they
				// are read.
				c = Class.forName(className, true, classLoader);
			} catch (Exception e) {
				errors.add(className + ": " + e);
				continue;
			} catch (LinkageError e) {
				errors.add(className + ": " + e);
				continue;
			}
			for (Field f : c.getDeclaredFields()) {
				ShaderSource ss = f.getAnnotation(ShaderSource.class);
				if (ss != null && Modifier.isStatic(f.getModifiers())) {
					try {
						Source s = readSource(c, f, ss);
						sources.put(s.name, s);
						// A nested class is also reachable as Outer.Inner and not only as
						// Outer$Inner; local and anonymous classes have no canonical name.
						if (c.getCanonicalName() != null) {
							sources.put(c.getCanonicalName() + "." + f.getName(), s);
						}
					} catch (Exception e) {
						errors.add(c.getName() + "." + f.getName() + ": " + e.getMessage());
					}
				}
			}
		}

		_context.activate();
		try {
			GL2 gl = _context.getGL().getGL2();
			Map<Source, Integer> shaders = new HashMap<>();
			// Deduplicating by identity keeps a source stored under two names from being built
			// twice.
			for (Source s : new LinkedHashSet<>(sources.values())) {
				if (!s.isProgram()) continue;
				Set<Source> linked = new LinkedHashSet<>();
				if (!collect(s, sources, linked, errors)) continue;
				int program = gl.glCreateProgram();
				boolean ok = true;
				for (Source l : linked) {
					Integer shader = shaders.get(l);
					if (shader == null) {
						// Each source is compiled once for all programs; a failure is stored as 0,
						// so it is neither recompiled nor reported twice.
						shader = compile(gl, l, errors);
						shaders.put(l, shader);
					}
					// One failed shader marks the program as failed, but the remaining good
					// shaders are still compiled and cached.
					ok &= (shader != 0);
					if (shader != 0) gl.glAttachShader(program, shader);
				}
				if (ok) {
					gl.glLinkProgram(program);
					int[] status = new int[1];
					gl.glGetProgramiv(program, GL2.GL_LINK_STATUS, status, 0);
					if (status[0] != 0) {
						_programs.put(s.name, new ShaderProgram(program));
						continue;
					}
					errors.add(s.name + ": link failed: " + infoLog(gl, program, false));
				}
				// Reached after a failed compile or a failed link; the program is deleted and not
				// registered.
				gl.glDeleteProgram(program);
			}
			// programs keep their attached shaders alive
			for (int shader : shaders.values()) {
				if (shader != 0) gl.glDeleteShader(shader);
			}
		} finally {
			_context.deactivate();
		}
		// The count includes programs from earlier calls, since _programs is never cleared.
		logger.info("{} shader programs built", _programs.size());
		if (!errors.isEmpty()) {
			// Thrown only after every program that could be built has been registered, so those
			// stay usable despite the exception.
			throw new ShaderBuildException(String.join("\n", errors));
		}
	}

	/**
	 * A String value names a resource next to the class, and a String[] value holds the lines
	 * themselves; any other type fails the cast and is reported by the caller.
	 */
	private Source readSource(Class<?> c, Field f, ShaderSource ss) throws Exception {
		f.setAccessible(true);
		Object value = f.get(null);
		String[] lines;
		if (value instanceof String) {
			// the name of a file beside the class
			InputStream in = c.getResourceAsStream((String) value);
			if (in == null) {
				throw new ShaderBuildException("no resource " + value + " beside " + c.getName());
			}
			List<String> list = new ArrayList<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null; ) list.add(line);
			}
			lines = list.toArray(new String[list.size()]);
		} else {
			lines = (String[]) value;
		}
		String[] attach = new String[ss.attach().length];
		for (int i = 0; i < attach.length; i++) {
			String a = ss.attach()[i];
			// A bare name stays in the same class: "VS" on class p.A becomes "p.A.VS", while
			// "q.B.FS" is kept as it is.
			attach[i] = a.contains(".") ? a : c.getName() + "." + a;
		}
		return new Source(c.getName() + "." + f.getName(), ss, attach, lines);
	}

	/**
	 * Collects, depth first, the program source and everything it attaches, transitively. A source
	 * already in the set returns true, which stops cycles and shared attachments. The first
	 * missing name fails the whole program.
	 */
	private boolean collect(Source s, Map<String, Source> sources, Set<Source> linked, List<String> errors) {
		if (!linked.add(s)) return true;
		for (String a : s.attach) {
			Source attached = sources.get(a);
			if (attached == null) {
				errors.add(s.name + ": no shader source " + a + " to attach");
				return false;
			}
			if (!collect(attached, sources, linked, errors)) return false;
		}
		return true;
	}

	private int compile(GL2 gl, Source s, List<String> errors) {
		int shader = gl.glCreateShader(s.getType() == ShaderType.VERTEX_SHADER
				? GL2.GL_VERTEX_SHADER : GL2.GL_FRAGMENT_SHADER);
		String[] lines = new String[s.source.length];
		// readLine dropped the line ends and GL joins the strings, so without the newline the
		// lines would run together and a // comment would swallow the code after it.
		for (int i = 0; i < lines.length; i++) lines[i] = s.source[i] + "\n";
		gl.glShaderSource(shader, lines.length, lines, null);
		gl.glCompileShader(shader);
		int[] status = new int[1];
		gl.glGetShaderiv(shader, GL2.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			errors.add(s.name + ": compile failed: " + infoLog(gl, shader, true));
			gl.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	private static String infoLog(GL2 gl, int object, boolean shader) {
		int[] length = new int[1];
		if (shader) gl.glGetShaderiv(object, GL2.GL_INFO_LOG_LENGTH, length, 0);
		else gl.glGetProgramiv(object, GL2.GL_INFO_LOG_LENGTH, length, 0);
		// At least one byte, so that an empty log still gives a valid array; length[0] is then
		// overwritten with the count actually written.
		byte[] log = new byte[Math.max(1, length[0])];
		if (shader) gl.glGetShaderInfoLog(object, log.length, length, 0, log, 0);
		else gl.glGetProgramInfoLog(object, log.length, length, 0, log, 0);
		// trim also removes a trailing NUL, since String.trim strips every char up to U+0020.
		return new String(log, 0, length[0], StandardCharsets.UTF_8).trim();
	}

	private class ShaderProgram implements IShaderProgram {
		private final int _program;

		ShaderProgram(int program) {
			_program = program;
		}

		public void useProgram(Runnable operation) {
			GL2 gl = _context.getGL().getGL2();
			int[] current = new int[1];
			// The current program is saved and restored afterwards, so a nested useProgram gives
			// control back to the outer program.
			gl.glGetIntegerv(GL2.GL_CURRENT_PROGRAM, current, 0);
			gl.glUseProgram(_program);
			try {
				operation.run();
			} finally {
				gl.glUseProgram(current[0]);
			}
		}

		/**
		 * Returns -1 for a name that is not an active uniform of the program.
		 */
		public int getUniformLocation(String name) {
			return _context.getGL().getGL2().glGetUniformLocation(_program, name);
		}

		public int getAttributeLocation(String name) {
			return _context.getGL().getGL2().glGetAttribLocation(_program, name);
		}
	}

}
