/*
 * Creates the display, runs the workbench on it until the workbench closes, and maps the
 * workbench's return code to the application's exit code. stop closes a running workbench from
 * outside.
 */
package ch.welrorel.javie.app;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the workbench. A workbench restart ends the application with EXIT_RESTART, which the start
 * script answers by starting the program again.
 */
public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int returnCode = PlatformUI.createAndRunWorkbench(display,
					new ApplicationWorkbenchAdvisor());
			if (returnCode == PlatformUI.RETURN_RESTART)
				return IApplication.EXIT_RESTART;
			return IApplication.EXIT_OK;
		} finally {
			// Runs on every exit path, including when the workbench throws.
			display.dispose();
		}
	}

	@Override
	public void stop() {
		// stop can come after the workbench has already ended.
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// The workbench must be closed on the display thread; syncExec waits for that.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				// The display may be disposed by the time the runnable runs.
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
