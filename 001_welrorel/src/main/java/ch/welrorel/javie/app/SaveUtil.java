package ch.welrorel.javie.app;

import ch.welrorel.javie.app.project.ProjectManager;

public class SaveUtil {

	public enum SaveResult { CANCELED, ERROR, NOT_DIRTY, SAVED, UNSAVED }

	/**
	 * Asks to save a dirty project. Until the project files come, no project is dirty.
	 */
	public static SaveResult saveIfDirty(ProjectManager pm) {
		if (!pm.isDirty())
			return SaveResult.NOT_DIRTY;
		return SaveResult.UNSAVED;
	}

	private SaveUtil() {}
}
