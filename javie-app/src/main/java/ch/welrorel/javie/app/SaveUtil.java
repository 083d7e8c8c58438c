/*
 * Saves the project of a ProjectManager through file dialogs and message boxes and reports each
 * outcome as a SaveResult. saveIfDirty asks first and calls save, save falls back to saveAs when
 * the project has no file yet, and both end in write, which shows any IOException in an error box.
 */
package ch.welrorel.javie.app;

import ch.welrorel.javie.app.project.ProjectManager;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class SaveUtil {

	public enum SaveResult { CANCELED, ERROR, NOT_DIRTY, SAVED, UNSAVED }

	/**
	 * Project files: the JSON text of ProjectEncoder.
	 */
	public static final String EXTENSION = ".javie";

	/**
	 * Paired by index with FILTER_EXTENSIONS: the first name shows project files, the second shows
	 * all files.
	 */
	static final String[] FILTER_NAMES = { "Javie プロジェクト (*" + EXTENSION + ")", "すべてのファイル" };

	static final String[] FILTER_EXTENSIONS = { "*" + EXTENSION, "*" };

	/**
	 * Asks whether to save a dirty project: yes saves it (asking for a file when it has none), no
	 * leaves it unsaved, cancel cancels.
	 */
	public static SaveResult saveIfDirty(ProjectManager pm) {
		if (!pm.isDirty())
			return SaveResult.NOT_DIRTY;
		MessageDialog dialog = new MessageDialog(getShell(pm), "Javie", null,
				"プロジェクトは変更されています。保存しますか?", MessageDialog.QUESTION, 0,
				"はい", "いいえ", "キャンセル");
		// Button index 0 is yes and 1 is no; any other result, such as closing the dialog, counts
		// as cancel.
		switch (dialog.open()) {
		case 0:
			return save(pm);
		case 1:
			return SaveResult.UNSAVED;
		default:
			return SaveResult.CANCELED;
		}
	}

	public static SaveResult save(ProjectManager pm) {
		File file = pm.getFile();
		return (file == null) ? saveAs(pm) : write(pm, file);
	}

	public static SaveResult saveAs(ProjectManager pm) {
		FileDialog dialog = new FileDialog(getShell(pm), SWT.SAVE);
		dialog.setFilterNames(FILTER_NAMES);
		dialog.setFilterExtensions(FILTER_EXTENSIONS);
		// Asks before replacing an existing file.
		dialog.setOverwrite(true);
		File file = pm.getFile();
		if (file != null) {
			dialog.setFilterPath(file.getParent());
			dialog.setFileName(file.getName());
		}
		String path = dialog.open();
		if (path == null)
			return SaveResult.CANCELED;
		// A name without a dot gets the extension: "clip" becomes "clip.javie", while "clip.v1" is
		// kept as typed.
		if (new File(path).getName().indexOf('.') == -1)
			path += EXTENSION;
		return write(pm, new File(path));
	}

	private static SaveResult write(ProjectManager pm, File file) {
		try {
			pm.save(file);
			return SaveResult.SAVED;
		} catch (IOException e) {
			MessageDialog.openError(getShell(pm), "エラー", "保存できませんでした: " + file + "\n" + e.getMessage());
			return SaveResult.ERROR;
		}
	}

	static Shell getShell(ProjectManager pm) {
		// Without a window the dialogs get a null parent shell.
		return (pm.getWorkbenchWindow() != null) ? pm.getWorkbenchWindow().getShell() : null;
	}

	private SaveUtil() {}
}
