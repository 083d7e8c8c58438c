/*
 * Prepares the Eclipse RCP workbench at startup and guards its shutdown. initialize sends
 * System.out and System.err to a workbench console, then checks whether the JVM's maximum heap
 * should grow; if it rewrites Javie.ini it restarts the workbench at once and skips the rest.
 * Otherwise it turns on save/restore and linear undo, logs an OpenGL report and sets up canvas
 * pooling on some platforms. preShutdown asks each window's project manager to save, vetoes
 * shutdown on cancel or error, and only then resets each window's perspective.
 */
package ch.welrorel.javie.app;

import ch.welrorel.javie.app.player.GLCanvasFactory;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.Util;
import ch.welrorel.javie.core.services.GLGlobal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;

import com.jogamp.opengl.GLCapabilities;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.LinearUndoEnforcer;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	private static final Logger logger = LoggerFactory.getLogger(ApplicationWorkbenchAdvisor.class);

	/**
	 * Both streams write to the same console, so output and errors appear interleaved in one view,
	 * with only the error stream colored red; anything printed after this call lands in that
	 * console.
	 */
	private void createDefaultConsole() {
		MessageConsole console = new MessageConsole("コンソール", null);
		IConsoleManager consoleManager = ConsolePlugin.getDefault()
				.getConsoleManager();
		consoleManager.addConsoles(new IConsole[] { console });
		IOConsoleOutputStream out = console.newOutputStream();
		IOConsoleOutputStream err = console.newOutputStream();
		System.setOut(new PrintStream(out));
		System.setErr(new PrintStream(err));
		Display display = Display.getDefault();
		err.setColor(display.getSystemColor(SWT.COLOR_RED));
	}

	/**
	 * Returns true only when Javie.ini was rewritten and a restart is needed. Any missing
	 * information (no eclipse.vmargs property, no physical memory size) returns false and leaves
	 * the ini untouched.
	 */
	private boolean checkHeapAndModifyJavieIni() {
		String vmargs = System.getProperty("eclipse.vmargs");
		if (vmargs == null)
			return false;
		Version curVers = Platform.getProduct().getDefiningBundle()
				.getVersion();
		Version iniVers = Version.parseVersion(System
				.getProperty("javie.ini.version"));
		// The split accepts \n, \r\n and a lone \r line endings. A user-given -Xmx is kept as is;
		// only ini files older than 0.5.1 are still rewritten.
		for (String arg : vmargs.split("\n|\r\n?")) {
			if (arg.startsWith("-Xmx")) {
				logger.info("-Xmx found in vmargs: " + arg);
				// ini files older than 0.5.1 are rewritten (keeping no -Xmx)
				// even when -Xmx is already given
				if (iniVers.compareTo(new Version(0, 5, 1)) < 0)
					return updateJavieIni(0, curVers.toString(),
							iniVers.toString());
				return false;
			}
		}

		MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heapUsage = mbean.getHeapMemoryUsage();
		long curMaxHeap = heapUsage.getMax();
		logger.info("Max Heap Size: " + curMaxHeap);
		long physMemSize;
		try {
			OperatingSystemMXBean osMXBean = ManagementFactory
					.getOperatingSystemMXBean();
			// The bean is reached by reflection because com.sun.management may not exist on every
			// JVM; any failure there is logged and the heap is left alone.
			Class<?> clazz = Class
					.forName("com.sun.management.OperatingSystemMXBean");
			if (!clazz.isInstance(osMXBean)) {
				logger.warn("cannot get physical memory size: "
						+ "OperatingSystemMXBean is not instance of "
						+ "com.sun.management.OperatingSystemMXBean");
				return false;
			}
			Method method = clazz.getMethod("getTotalPhysicalMemorySize");
			physMemSize = (Long) method.invoke(osMXBean);
			logger.info("Physical Memory Size: " + physMemSize);
		} catch (Exception e) {
			logger.warn("error getting physical memory size", e);
			return false;
		}

		if (physMemSize < 256000000L) {
			logger.warn("physical memory size is too little.");
			return false;
		}

		// Below 512,000,000 bytes the heap is three quarters of memory minus 128,000,000, e.g.
		// 400,000,000 gives 172,000,000; above that it is half of memory capped at 512,000,000,
		// e.g. 2,000,000,000 gives 512,000,000.
		long newMaxHeap;
		if (physMemSize < 512000000L)
			newMaxHeap = (physMemSize * 3) / 4 - 128000000L;
		else
			newMaxHeap = Math.min(physMemSize / 2, 512000000L);

		// The heap is only ever raised, never lowered.
		if (newMaxHeap <= curMaxHeap)
			return false;
		return updateJavieIni(newMaxHeap, curVers.toString(), iniVers
				.toString());
	}

	/**
	 * Copies Javie.ini from the working directory into Javie.ini.new, dropping old -Xmx and
	 * version lines and inserting the new ones after each -vmargs line. If no -vmargs line exists,
	 * a new block is appended. A newMaxHeap of zero or less writes no -Xmx. The old file is kept
	 * as Javie.ini.<oldIniVers>; a failed backup rename is only logged, and true comes back only
	 * when the new file takes its place.
	 */
	private boolean updateJavieIni(long newMaxHeap, String newIniVers,
			String oldIniVers) {
		String newXmx;
		newIniVers = "-Djavie.ini.version=" + newIniVers;
		logger.info("Adding to vmargs: " + newIniVers);
		if (newMaxHeap > 0) {
			newXmx = "-Xmx" + newMaxHeap;
			logger.info("Adding to vmargs: " + newXmx);
		} else
			newXmx = null;

		try {
			File curIniFile = new File("Javie.ini");
			File newIniFile = new File("Javie.ini.new");
			BufferedReader reader = null;
			PrintWriter writer = null;
			try {
				boolean added = false;
				reader = new BufferedReader(new FileReader(curIniFile));
				writer = new PrintWriter(newIniFile);
				String line;
				while ((line = reader.readLine()) != null) {
					String trimmed = line.trim();
					if (trimmed.startsWith("-Xmx")
							|| trimmed.startsWith("-Djavie.ini.version=")) {
						// discard existing settings
						continue;
					}
					writer.println(line);
					if (trimmed.equals("-vmargs")) {
						writer.println(newIniVers);
						if (newXmx != null)
							writer.println(newXmx);
						added = true;
					}
				}
				if (!added) {
					writer.println("-vmargs");
					writer.println(newIniVers);
					if (newXmx != null)
						writer.println(newXmx);
				}
			} finally {
				// The writer is closed before the renames below so that the new file's content is
				// flushed first.
				if (writer != null)
					writer.close();
				if (reader != null)
					reader.close();
			}
			if (!curIniFile.renameTo(new File("Javie.ini." + oldIniVers)))
				logger.error("cannot rename Javie.ini to Javie.ini."
						+ oldIniVers);
			if (newIniFile.renameTo(curIniFile))
				return true;
			logger.error("cannot rename Javie.ini.new to Javie.ini");
			return false;
		} catch (IOException e) {
			logger.error("error modifing Javie.ini", e);
			return false;
		}
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// Progress is declared as eight units; this method reports one after each of its four
		// stages.
		SplashProgressMonitor.beginTask("", 8);
		SplashProgressMonitor.subTask("Creating Default Console");
		createDefaultConsole();
		SplashProgressMonitor.worked(1);

		SplashProgressMonitor.subTask("Checking Heap Size");
		// Returning right after restart skips all later setup, because the next launch reads the
		// rewritten ini.
		if (checkHeapAndModifyJavieIni()) {
			configurer.getWorkbench().restart();
			return;
		}
		SplashProgressMonitor.worked(1);

		SplashProgressMonitor.subTask("");
		configurer.setSaveAndRestore(true);

		IOperationHistory history = configurer.getWorkbench()
				.getOperationSupport().getOperationHistory();
		history.addOperationApprover(new LinearUndoEnforcer());
		SplashProgressMonitor.worked(1);

		SplashProgressMonitor.subTask("Initializing OpenGL");
		String os = Platform.getOS();
		final boolean win32 = os.equals(Platform.OS_WIN32);
		boolean macosx = os.equals(Platform.OS_MACOSX);
		final GLGlobal glGlobal = InjectorHolder.getInjector().getInstance(
				GLGlobal.class);
		if (glGlobal.getInitError() == null) {
			logger.info("\n\n***** OpenGL Report *****\nVendor: "
					+ (glGlobal.isIntel() ? "Intel"
							: (glGlobal.isAmdAti() ? "AMD"
									: (glGlobal.isNvidia() ? "NVIDIA"
											: "Unknown"))) + "\n"
					+ "Driver Version: " + glGlobal.getDriverVersion() + "\n\n"
					+ glGlobal.getReport() + "***** End of OpenGL Report *****\n");
			boolean intel = glGlobal.isIntel();
			// Windows always pools canvases, with 8 for Intel and 20 otherwise; macOS pools 20
			// only with Intel. The capabilities are cloned before being changed, and double
			// buffering is kept on Windows only.
			if (win32 || (macosx && intel)) {
				int poolSize = win32 && intel ? 8 : 20;
				GLCapabilities canvasCap = (GLCapabilities) glGlobal
						.getCanvasCapabilities().cloneMutable();
				canvasCap.setDoubleBuffered(win32);
				glGlobal.enterPoolMode(poolSize);
				glGlobal.setCanvasCapabilities(canvasCap);
				GLCanvasFactory.getFactory().enterPoolMode(poolSize);
			}
		} else {
			// The error dialog is posted to the UI thread, so it is shown once the event loop
			// runs; the workbench closes after the user dismisses it.
			configurer.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(null, "OpenGLの初期化に失敗しました",
							glGlobal.getInitError());
					configurer.getWorkbench().close();
				}
			});
		}
		SplashProgressMonitor.worked(1);
		Initializer.initialize();
	}

	@Override
	public boolean preShutdown() {
		// The active window is added first so that its save prompt comes first; the linked set
		// drops it when getWorkbenchWindows lists it again.
		LinkedHashSet<IWorkbenchWindow> windows = Util.newLinkedHashSet();
		IWorkbench workbench = getWorkbenchConfigurer().getWorkbench();
		IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
		if (activeWindow != null)
			windows.add(activeWindow);
		windows.addAll(Arrays.asList(workbench.getWorkbenchWindows()));
		for (IWorkbenchWindow window : windows) {
			ProjectManager pm = ProjectManager.forWorkbenchWindow(window);
			if (pm != null
					&& ApplicationWorkbenchWindowAdvisor.saveConfirmationRequired(window))
				switch (SaveUtil.saveIfDirty(pm)) {
				case CANCELED:
				case ERROR:
					return false;
				case NOT_DIRTY:
				case SAVED:
				case UNSAVED:
					break;
				}
		}
		// Perspectives are reset only after every window has passed the save check.
		for (IWorkbenchWindow window : windows)
			Perspective.reset(window);
		return true;
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return "ch.welrorel.javie.app.perspective";
	}
}
