/*
 * Tests the batch queue of BatchStore on a project opened from AppTestSupport.PROJECT_JSON, using
 * outputs that only record their name. Entries live in a static store shared by the tests, so
 * tearDown removes every entry after each case. The first case checks queueing order, the copy of
 * the composition made on queueing, and that a second entry for the same file waits until the
 * first one leaves. The second case checks what a run writes, keeps and skips, and how a cancel
 * ends it.
 */
package ch.welrorel.javie.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.app.BatchStore.Entry;
import ch.welrorel.javie.app.BatchStore.State;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.output.Output;
import ch.welrorel.javie.core.output.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class BatchStoreTest {

	/**
	 * Names of the outputs in the order their doOutput ran.
	 */
	private final List<String> _written = new ArrayList<String>();

	/**
	 * Read by every monitor a run makes; true makes isCanceled report a cancel.
	 */
	private boolean _cancel;

	@After
	public void tearDown() {
		for (Entry e : BatchStore.getEntries()) {
			BatchStore.remove(e);
		}
	}

	/** An output that notes its name when it runs, and fails when its name says so. */
	private Output output(final String name, String file) {
		Output output = new Output() {
			public void doOutput(ProgressMonitor monitor) {
				_written.add(name);
				// A name starting with "fail" throws, which leaves its entry FAILED in the queue.
				if (name.startsWith("fail")) throw new IllegalStateException(name);
			}
		};
		output.setFile(new File(file));
		return output;
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Entry e : BatchStore.getEntries()) {
			// One line per entry, e.g. "Comp 1 a.png QUEUED".
			states.add(e.compositionName + " " + e.output.getFile().getName() + " " + e.getState());
		}
		return states;
	}

	private boolean run() {
		// Each entry gets a monitor that only reports _cancel. run returns true for the completed
		// run and false for the cancelled one.
		return BatchStore.run(e -> new ProgressMonitor() {
			public void beginTask(int totalWork) {}
			public void currentWork(int currentWork) {}
			public void done() {}
			public boolean isCanceled() { return _cancel; }
		}, () -> {});
	}

	@Test
	public void queuedOnACopyInOrderAndASecondEntryForAFileWaitsForTheFirst() throws Exception {
		ProjectManager pm = AppTestSupport.openManager();
		// a and c share the file a.png, so c must wait for a.
		Output a = output("a", "a.png"), c = output("c", "a.png");
		BatchStore.addBatch(pm, "comp1-item", a);
		BatchStore.addBatch(pm, "comp1-item", output("b", "b.png"));
		BatchStore.addBatch(pm, "comp1-item", c);
		((LayerComposition) pm.getProject().getComposition("comp1")).getLayers().clear();

		// c is WAITING because a already reserves a.png.
		assertEquals(Arrays.asList("Comp 1 a.png QUEUED", "Comp 1 b.png QUEUED", "Comp 1 a.png WAITING"), states());
		// the copy made when queued: its own composition, changes of the project after it not seen
		assertEquals(3, ((LayerComposition) a.getComposition()).getLayers().size());
		// Each queued entry holds its own copy of the composition, even for the same item.
		assertTrue(a.getComposition() != c.getComposition());
		assertTrue(BatchStore.isReserved(new File("a.png").getAbsoluteFile()));
		assertFalse(BatchStore.isReserved(new File("c.png")));

		// Removing a frees a.png, so c turns QUEUED and now follows b.
		BatchStore.remove(BatchStore.getEntries().get(0));
		assertEquals(Arrays.asList("Comp 1 b.png QUEUED", "Comp 1 a.png QUEUED"), states());
		// Removing c, the last entry on a.png, ends its reservation.
		BatchStore.remove(BatchStore.getEntries().get(1));
		assertFalse(BatchStore.isReserved(new File("a.png")));
	}

	@Test
	public void runWritesTheQueuedInOrderKeepsFailuresAndStopsAtACancel() throws Exception {
		ProjectManager pm = AppTestSupport.openManager();
		// a and c both write x, so c waits; fail throws on y, and d writes z.
		for (String[] o : new String[][] { { "a", "x" }, { "fail", "y" }, { "c", "x" }, { "d", "z" } }) {
			BatchStore.addBatch(pm, "comp1-item", output(o[0], o[1]));
		}
		// The run writes a, fails on "fail" and writes d; c becomes QUEUED when a finishes but is
		// not picked up. Finished entries leave the list, while the failed one stays.
		assertTrue(run());
		// c waited for a: queued once a is done, but written by the next run only
		assertEquals(Arrays.asList("a", "fail", "d"), _written);
		assertEquals(Arrays.asList("Comp 1 y FAILED", "Comp 1 x QUEUED"), states());

		// The second run still writes c, whose doOutput never asks the monitor. The cancel is seen
		// afterwards, so c stays QUEUED and run returns false.
		_cancel = true;
		assertFalse(run());
		assertEquals(Arrays.asList("a", "fail", "d", "c"), _written);
		assertEquals(Arrays.asList("Comp 1 y FAILED", "Comp 1 x QUEUED"), states());
	}

}
