package ch.welrorel.javie.app;

import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.output.Output;
import ch.welrorel.javie.core.output.ProgressMonitor;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.core.services.ProjectEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The queue of batch outputs of the program. An output is queued on a copy of the project made
 * when it is queued; its file is then reserved. An output to a file already reserved waits (保留)
 * until the entries before it for that file are gone, and is not run while it waits.
 */
public class BatchStore {

	public static enum State {
		QUEUED("待機"), WAITING("保留"), RUNNING("出力中"), FAILED("エラー");

		public final String label;

		private State(String label) {
			this.label = label;
		}
	}

	public static class Entry {

		public final String compositionName;

		public final Output output;

		private final Project _copy;

		private volatile State _state;

		private Entry(String compositionName, Output output, Project copy, State state) {
			this.compositionName = compositionName;
			this.output = output;
			_copy = copy;
			_state = state;
		}

		public State getState() {
			return _state;
		}
	}

	private static final Logger _logger = LoggerFactory.getLogger(BatchStore.class);

	private static final List<Entry> _entries = new ArrayList<Entry>();

	public static void addBatch(ProjectManager pm, String compositionItemId, Output output) {
		// the same copy as a direct output makes (AbstractOutputAction.doOutput)
		Project copy;
		try {
			copy = InjectorHolder.getInjector().getInstance(ProjectDecoder.class).decodeElement(
					InjectorHolder.getInjector().getInstance(ProjectEncoder.class).encodeElement(pm.getProject()),
					Project.class);
			copy.afterDecode();
		} catch (ProjectDecodeException e) {
			throw new JavieRuntimeException(e);
		}
		CompositionItem compItem = (CompositionItem) copy.getItem(compositionItemId);
		output.setComposition(compItem.getComposition());
		synchronized (BatchStore.class) {
			State state = isReserved(output.getFile()) ? State.WAITING : State.QUEUED;
			_entries.add(new Entry(compItem.getName(), output, copy, state));
		}
	}

	public static synchronized boolean isReserved(File file) {
		return findEntry(file) != null;
	}

	private static Entry findEntry(File file) {
		for (Entry e : _entries) {
			if (e.output.getFile().getAbsoluteFile().equals(file.getAbsoluteFile())) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The entries in the order they were queued.
	 */
	public static synchronized List<Entry> getEntries() {
		return new ArrayList<Entry>(_entries);
	}

	/**
	 * Removes an entry and disposes its copy of the project; the next entry waiting for its file
	 * is queued.
	 */
	public static void remove(Entry entry) {
		synchronized (BatchStore.class) {
			if (!_entries.remove(entry)) {
				return;
			}
			Entry next = findEntry(entry.output.getFile());
			if (next != null && next._state == State.WAITING) {
				next._state = State.QUEUED;
			}
		}
		for (Item i : entry._copy.getItems()) {
			i.dispose();
		}
	}

	/**
	 * Runs the entries queued now in order, each with the monitor that monitors gives it, and
	 * removes each that finishes; one that fails is marked so and kept. Entries queued during the
	 * run wait for the next. Stops when an output is cancelled; changed runs after every change of
	 * the entries. Returns false when cancelled.
	 */
	public static boolean run(Function<Entry, ProgressMonitor> monitors, Runnable changed) {
		List<Entry> queued = new ArrayList<Entry>();
		for (Entry e : getEntries()) {
			if (e._state == State.QUEUED) {
				queued.add(e);
			}
		}
		for (Entry e : queued) {
			ProgressMonitor monitor = monitors.apply(e);
			e._state = State.RUNNING;
			changed.run();
			try {
				e.output.doOutput(monitor);
				if (monitor.isCanceled()) {
					e._state = State.QUEUED;
					return false;
				}
				remove(e);
			} catch (RuntimeException ex) {
				_logger.error("batch output failed: " + e.output.getFile(), ex);
				e._state = State.FAILED;
			} finally {
				changed.run();
			}
		}
		return true;
	}

	private BatchStore() {}
}
