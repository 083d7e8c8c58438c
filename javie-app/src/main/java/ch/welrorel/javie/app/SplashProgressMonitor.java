package ch.welrorel.javie.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Progress of the start. There is no splash screen: the steps are logged at debug level.
 */
public class SplashProgressMonitor {

	private static final Logger _logger = LoggerFactory.getLogger(SplashProgressMonitor.class);

	private static int _totalWork;

	private static int _worked;

	public static synchronized void beginTask(String name, int totalWork) {
		_totalWork = totalWork;
		_worked = 0;
		_logger.debug("begin: " + name + " (" + totalWork + ")");
	}

	public static synchronized void subTask(String name) {
		if (name.length() > 0)
			_logger.debug(name);
	}

	public static synchronized void worked(int work) {
		_worked += work;
		_logger.debug("worked: " + _worked + "/" + _totalWork);
	}

	private SplashProgressMonitor() {}
}
