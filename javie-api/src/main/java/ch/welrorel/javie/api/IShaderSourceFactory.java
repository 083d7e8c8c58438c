/*
 * Describes a named shader: its type, program flag, attached names and source strings.
 */
package ch.welrorel.javie.api;

public interface IShaderSourceFactory {

	public String getName();

	public ShaderType getType();

	public boolean isProgram();

	public String[] getAttach();

	public String[] getSource();

}
