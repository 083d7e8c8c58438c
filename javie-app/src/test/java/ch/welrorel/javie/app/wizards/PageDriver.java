package ch.welrorel.javie.app.wizards;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives a wizard's dialog as a user would: open it without blocking, find controls by type and
 * text, click, select; the file (chosen in a native dialog) is set into the page.
 */
final class PageDriver {

	final WizardDialog dialog;

	final WizardPage page;

	PageDriver(IWizard wizard) {
		dialog = new WizardDialog(new Shell(Display.getDefault()), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		page = (WizardPage) wizard.getPages()[0];
	}

	/** The first control of the type under root with the text (a button's or label's; a combo's first item), or any when text is null. */
	static <T extends Control> T find(Control root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(textOf(root)))) {
			return type.cast(root);
		}
		if (root instanceof Composite) {
			for (Control c : ((Composite) root).getChildren()) {
				T found = find(c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String textOf(Control c) {
		if (c instanceof Button) {
			return ((Button) c).getText();
		}
		if (c instanceof Label) {
			return ((Label) c).getText();
		}
		if (c instanceof Combo && ((Combo) c).getItemCount() > 0) {
			return ((Combo) c).getItem(0);
		}
		return null;
	}

	<T extends Control> T find(Class<T> type, String text) {
		return find(dialog.getShell(), type, text);
	}

	static void click(Button button, boolean selection) {
		button.setSelection(selection);
		button.notifyListeners(SWT.Selection, new Event());
	}

	void check(String text, boolean selection) {
		click(find(Button.class, text), selection);
	}

	/** Selects item in the combo whose first item is firstItem. */
	void select(String firstItem, String item) {
		Combo combo = find(Combo.class, firstItem);
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	void setFile(File file) throws Exception {
		Field field = page.getClass().getDeclaredField("file");
		field.setAccessible(true);
		field.set(page, file);
		Method validate = page.getClass().getDeclaredMethod("doValidate");
		validate.setAccessible(true);
		validate.invoke(page);
	}

	/** The button of a JFace dialog with the id (IDialogConstants). */
	static Button button(Control root, int id) {
		if (root instanceof Button && Integer.valueOf(id).equals(root.getData())) {
			return (Button) root;
		}
		if (root instanceof Composite) {
			for (Control c : ((Composite) root).getChildren()) {
				Button b = button(c, id);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	boolean canFinish() {
		return button(dialog.getShell(), IDialogConstants.FINISH_ID).isEnabled();
	}

	void finish() {
		click(button(dialog.getShell(), IDialogConstants.FINISH_ID), false);
	}

}
