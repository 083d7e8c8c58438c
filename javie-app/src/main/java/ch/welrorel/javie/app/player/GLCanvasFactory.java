package ch.welrorel.javie.app.player;

import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.core.services.GLGlobal;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.ArrayDeque;
import java.util.Deque;

import com.jogamp.opengl.awt.GLCanvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Makes the players' GL canvases. In pool mode a number of canvases is kept and reused instead of
 * being destroyed.
 */
public class GLCanvasFactory {

	private static final GLCanvasFactory _factory = new GLCanvasFactory();

	public static GLCanvasFactory getFactory() {
		return _factory;
	}

	/**
	 * A canvas of GLGlobal's shared context in the AWT frame of an embedded composite, which is
	 * the content of a scrolled composite. The canvas is centred in the frame at its preferred size.
	 */
	public static class GLCanvasRecord {
		public final ScrolledComposite scrolled;
		public final GLCanvas glCanvas;
		public final Frame awtFrame;

		private GLCanvasRecord(ScrolledComposite scrolled, GLCanvas glCanvas, Frame awtFrame) {
			this.scrolled = scrolled;
			this.glCanvas = glCanvas;
			this.awtFrame = awtFrame;
		}
	}

	private int _poolSize;

	private final Deque<GLCanvasRecord> _pool = new ArrayDeque<>();

	private Shell _poolShell;

	private GLCanvasFactory() {}

	public synchronized void enterPoolMode(int poolSize) {
		_poolSize = poolSize;
	}

	/**
	 * Called on the UI thread.
	 */
	public synchronized GLCanvasRecord getGLCanvas(Composite parent) {
		GLCanvasRecord record = _pool.poll();
		if (record != null) {
			if (record.scrolled.setParent(parent))
				return record;
			record.scrolled.dispose();
		}

		ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		Composite embedded = new Composite(scrolled, SWT.EMBEDDED | SWT.NO_BACKGROUND);
		scrolled.setContent(embedded);

		Frame frame = SWT_AWT.new_Frame(embedded);
		frame.setLayout(new GridBagLayout());
		frame.setBackground(java.awt.Color.DARK_GRAY);
		GLCanvas canvas = InjectorHolder.getInjector().getInstance(GLGlobal.class).createCanvas();
		frame.add(canvas);
		return new GLCanvasRecord(scrolled, canvas, frame);
	}

	/**
	 * Called on the UI thread when the canvas is no longer used: it is kept in the pool (on a
	 * hidden shell) while the pool has room, and destroyed otherwise.
	 */
	public synchronized void releaseGLCanvas(GLCanvasRecord record) {
		if (_pool.size() < _poolSize) {
			if (_poolShell == null)
				_poolShell = new Shell(record.scrolled.getDisplay());
			if (record.scrolled.setParent(_poolShell)) {
				_pool.add(record);
				return;
			}
		}
		record.scrolled.dispose();
	}
}
