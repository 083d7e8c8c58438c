package ch.welrorel.javie.api;

/**
 * The kind of a GLSL shader source.
 */
public enum ShaderType {

	FRAGMENT_SHADER,
	VERTEX_SHADER

}
