package ch.welrorel.javie.app.player;

/**
 * Makes the players' GL canvases. In pool mode a number of canvases is kept and reused instead of
 * being destroyed.
 */
public class GLCanvasFactory {

	private static final GLCanvasFactory _factory = new GLCanvasFactory();

	public static GLCanvasFactory getFactory() {
		return _factory;
	}

	private int _poolSize;

	private GLCanvasFactory() {}

	public synchronized void enterPoolMode(int poolSize) {
		_poolSize = poolSize;
	}
}
