/*
 * Checks the AVI and QuickTime output wizard pages with PageDriver: their error messages and
 * Finish button, the warning for a batch that already targets the same file, and the AVI
 * compressor dialog's settings cache. setUp opens a project manager and takes the composition of
 * comp1-item. tearDown closes any dialog still open and empties BatchStore, whose entries would
 * otherwise reach later tests.
 */
package ch.welrorel.javie.app.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.app.AppTestSupport;
import ch.welrorel.javie.app.BatchStore;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput;
import ch.welrorel.javie.core.output.PushSourceOutput;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput.VideoCompressorSettings;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OutputSettingsPagesTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private ProjectManager _pm;

	private Composition _comp;

	/**
	 * The dialog last opened, kept so tearDown can close it when a test stops early; reset to null
	 * once the test has closed it itself.
	 */
	private PageDriver _driver;

	@Before
	public void setUp() throws Exception {
		Display.getDefault(); // the wizards' images need it
		_pm = AppTestSupport.openManager();
		_comp = ((CompositionItem) _pm.getProject().getItem("comp1-item")).getComposition();
	}

	@After
	public void tearDown() {
		if (_driver != null) {
			_driver.dialog.close();
		}
		// BatchStore is static, so batches added here outlive the test unless removed.
		for (BatchStore.Entry e : BatchStore.getEntries()) {
			BatchStore.remove(e);
		}
	}

	/**
	 * A fresh output from the injector with its file already set.
	 */
	private <T extends PushSourceOutput> T output(Class<T> type, File file) {
		T output = InjectorHolder.getInjector().getInstance(type);
		output.setFile(file);
		return output;
	}

	/**
	 * Both pages: no file or neither video nor audio is an error and Finish stays disabled; a batch
	 * to a file another batch reserved is only a warning.
	 */
	@Test
	public void pagesNeedAFileAndVideoOrAudioAndWarnOfAReservedFile() throws Exception {
		// The same file for both outputs, so the batch added below targets the page's file.
		File file = _tmp.newFile("Comp 1.out");
		IWizard[] wizards = {
			new AVIOutputWizard(_comp, output(WindowsDirectShowOutput.class, file)),
			new QTMovieOutputWizard(_comp, output(MacOSXQTMovieOutput.class, file)) };
		for (IWizard wizard : wizards) {
			_driver = new PageDriver(wizard);
			_driver.check("ビデオ出力", true);
			_driver.check("オーディオ出力", true);
			// Both boxes checked but no file yet: the error is set and Finish is disabled.
			assertEquals("出力ファイルが指定されていません。", _driver.page.getErrorMessage());
			assertFalse(_driver.canFinish());

			_driver.setFile(file);
			assertNull(_driver.page.getErrorMessage());
			assertTrue(_driver.canFinish());

			// Video off with audio on is still valid; both off gives the error below.
			_driver.check("ビデオ出力", false);
			assertTrue(_driver.canFinish());
			_driver.check("オーディオ出力", false);
			assertEquals("ビデオ出力とオーディオ出力の少なくともどちらか一方は有効にする必要があります。",
					_driver.page.getErrorMessage());
			assertFalse(_driver.canFinish());
			// Audio back on so the batch case is tested on an otherwise valid page.
			_driver.check("オーディオ出力", true);

			// With a batch for the same file, checking batch registration yields only a message,
			// not an error, and Finish stays enabled.
			BatchStore.addBatch(_pm, "comp1-item", output(WindowsDirectShowOutput.class, file));
			_driver.check("バッチ登録", true);
			assertTrue(_driver.page.getMessage(), _driver.page.getMessage().contains("同名の出力ファイルでのバッチ登録がすでにあるため"));
			assertTrue(_driver.canFinish());
			// Each pass opens its own dialog, so it is closed before the next wizard.
			_driver.dialog.close();
		}
		// Both dialogs are closed, so tearDown must not close the last one again.
		_driver = null;
	}

	/**
	 * The compressor dialog edits a clone of the page's settings in its cache: OK gives it to the
	 * page, the next dialog starts from it, and a value out of range or Cancel changes nothing.
	 */
	@Test
	public void compressorSettingsRoundTripThroughTheDialogCache() throws Throwable {
		_driver = new PageDriver(new AVIOutputWizard(_comp, output(WindowsDirectShowOutput.class, _tmp.newFile())));
		_driver.check("ビデオ出力", true);
		Button vcompButton = _driver.find(Button.class, "設定...");

		inCompressorDialog(vcompButton, shell -> {
			Combo combo = PageDriver.find(shell, Combo.class, null);
			combo.select(combo.indexOf("Stub MPEG-4"));
			// A programmatic select fires no Selection event, so listeners are notified by hand.
			combo.notifyListeners(SWT.Selection, new Event());
			Text quality = PageDriver.find(shell, Text.class, null);
			// 101 is out of range and disables OK; 55 is then accepted and stored as 0.55.
			quality.setText("101");
			assertFalse(PageDriver.button(shell, IDialogConstants.OK_ID).isEnabled());
			quality.setText("55");
			return IDialogConstants.OK_ID;
		});
		VideoCompressorSettings settings = ((AVIOutputSettingsWizardPage) _driver.page).getVideoCompressorSettings();
		assertEquals("Stub MPEG-4", settings.friendlyName);
		assertEquals(0.55, settings.quality, 1e-9);
		// The page shows the chosen compressor's name in a label.
		assertNotNull(_driver.find(Label.class, "Stub MPEG-4"));

		// The next dialog starts from the settings OK gave the page.
		inCompressorDialog(vcompButton, shell -> {
			assertEquals("Stub MPEG-4", PageDriver.find(shell, Combo.class, null).getText());
			Text quality = PageDriver.find(shell, Text.class, null);
			assertEquals("55", quality.getText());
			quality.setText("80");
			return IDialogConstants.CANCEL_ID;
		});
		// Cancel leaves the page's object in place and its quality at 0.55 although 80 was typed.
		assertSame(settings, ((AVIOutputSettingsWizardPage) _driver.page).getVideoCompressorSettings());
		assertEquals(0.55, settings.quality, 1e-9);
	}

	/**
	 * Runs inside the dialog and returns the IDialogConstants id of the button to press.
	 */
	private interface DialogStep {
		int run(Shell shell);
	}

	/**
	 * Clicks the button that opens the compressor dialog, runs step in it and presses the button
	 * step gives (Cancel when step fails, whose error is then thrown here).
	 */
	private void inCompressorDialog(Button button, DialogStep step) throws Throwable {
		Display display = Display.getDefault();
		// An array so the lambda can hand a failure back to this method.
		Throwable[] error = new Throwable[1];
		// Queued before the click opens the dialog, so it runs from the dialog's event loop while
		// the shell titled ビデオ圧縮 is open.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if ("ビデオ圧縮".equals(shell.getText())) {
					// Cancel by default, so a failing step still closes the dialog.
					int id = IDialogConstants.CANCEL_ID;
					try {
						id = step.run(shell);
					} catch (Throwable t) {
						error[0] = t;
					}
					PageDriver.click(PageDriver.button(shell, id), false);
				}
			}
		});
		PageDriver.click(button, false);
		// The step's failure is thrown only after the dialog has closed and the click has
		// returned.
		if (error[0] != null) {
			throw error[0];
		}
	}

}
