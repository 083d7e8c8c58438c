package ch.welrorel.javie.core.output;

/**
 * The progress of an output: beginTask once with the total, currentWork with the work done so far.
 */
public interface ProgressMonitor {

	public void beginTask(int totalWork);

	public void currentWork(int currentWork);

	public void done();

	public boolean isCanceled();

}
