package ch.welrorel.javie.core.services;

import org.scannotation.AnnotationDB;

/**
 * Builds shaders.
 */
public interface ShaderBuilder {

	/**
	 * Builds the shaders found through the given annotation database.
	 * @param annotationDb
	 * @param classLoader
	 * @throws ShaderBuildException
	 */
	void buildShaders(AnnotationDB annotationDb, ClassLoader classLoader) throws ShaderBuildException;

}
