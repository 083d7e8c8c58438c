/*
 * Drives a MediaPlayer widget through its child buttons and its link events, and checks which
 * frame it reports rendering. setUpClass prepares process-wide state once: the SWT display, the
 * Activator instance the images come from, and the built shaders. setUp then opens a fresh
 * project, builds the player on a shell that is never opened, and records the time of every link
 * event in _rendered. awaitFrame pumps the display until those records stop growing, returns the
 * last one as a 29.97 fps frame number and clears the list, so each test alternates one action
 * with one awaitFrame call.
 */
package ch.welrorel.javie.app.player;

import static org.junit.Assert.assertEquals;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.Activator;
import ch.welrorel.javie.app.AppTestSupport;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.app.project.AbstractNewLayerOperation;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.MediaItem;
import ch.welrorel.javie.core.NullLayer;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ShaderBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.scannotation.AnnotationDB;

/**
 * The player of AppTestSupport's composition (10 s at 29.97 fps: 299 whole frames) in a shell that
 * is never opened; the frames it renders are the times of its link events.
 */
public class MediaPlayerTest {

	private ProjectManager _pm;
	private Shell _shell;
	private MediaPlayer _player;
	/**
	 * Filled in arrival order by the link listener added in setUp, and emptied by awaitFrame.
	 */
	private final List<Time> _rendered = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void setUpClass() throws Exception {
		AppTestSupport.patchJsonic();
		Display.getDefault();
		// the player's images come from the plug-in's registry
		Field plugin = Activator.class.getDeclaredField("_plugin");
		plugin.setAccessible(true);
		// Activator's private static _plugin gets a new instance by reflection before setUp builds
		// any player.
		plugin.set(null, new Activator());
		// Scans the archive that holds ShaderBuilder for annotations, then builds shaders from
		// that scan with the injector's ShaderBuilder.
		AnnotationDB db = new AnnotationDB();
		db.scanArchives(ShaderBuilder.class.getProtectionDomain().getCodeSource().getLocation());
		InjectorHolder.getInjector().getInstance(ShaderBuilder.class).buildShaders(db, ShaderBuilder.class.getClassLoader());
	}

	@Before
	public void setUp() throws Exception {
		_pm = AppTestSupport.openManager();
		_shell = new Shell();
		_shell.setLayout(new FillLayout());
		_player = new MediaPlayer(_shell, SWT.NONE);
		_player.addPlayerLinkListener(e -> _rendered.add(e.time));
		_player.setMediaItem((MediaItem) _pm.getShadow().getItem("comp1-item"));
		_player.setHidden(false);
		// The first render after setMediaItem and setHidden(false) must be frame 0, and awaitFrame
		// empties _rendered, so each test starts with no events recorded.
		assertEquals(0, awaitFrame());
	}

	@After
	public void tearDown() {
		_player.close();
		_shell.dispose();
	}

	/**
	 * Pumps SWT events until the condition holds or 20 s pass, and returns silently on timeout so
	 * the caller's assertion decides. Thread.yield runs only when no event was waiting.
	 */
	private void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			if (!_shell.getDisplay().readAndDispatch())
				Thread.yield();
	}

	/** The frame rendered once the player has rendered again and has settled. */
	private long awaitFrame() {
		// Waits for a first render, then repeats 500 ms windows of pumping until a window adds no
		// event, so a late render replaces an earlier one.
		await(() -> !_rendered.isEmpty());
		int n;
		do {
			n = _rendered.size();
			long end = System.currentTimeMillis() + 500;
			await(() -> System.currentTimeMillis() > end);
		} while (n != _rendered.size());
		// n is the settled size, so n - 1 is the last render; if nothing came within 20 s, n is 0
		// and get(-1) throws.
		Time time = _rendered.get(n - 1);
		_rendered.clear();
		return time.toFrameNumber(FrameDuration.FPS_29_97);
	}

	/** 0 head, 2 play, 4 last (prev and next step on mouse down) */
	private void press(int button) {
		((Button) _player.getChildren()[button + 1]).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void headAndLastShowTheFirstAndLastWholeFrames() {
		// Child 0 is the scale, and press reaches the buttons at children 1 to 5. The scale's
		// maximum 298 is the last of the 299 whole frames, numbered 0 to 298.
		Scale scale = (Scale) _player.getChildren()[0];
		assertEquals(298, scale.getMaximum());
		// One page is 29 frames, about one second at 29.97 fps.
		assertEquals(29, scale.getPageIncrement());
		press(4);
		assertEquals(298, awaitFrame());
		assertEquals(298, scale.getSelection());
		press(0);
		assertEquals(0, awaitFrame());
	}

	@Test
	public void playPastTheEndPausesOnTheLastWholeFrame() {
		press(2);
		// A link event at 20 s, twice the composition's length, moves the playing clock past the
		// end.
		_player.handlePlayerLinkEvent(new PlayerLinkEvent(this, new Time(20, 1)));
		assertEquals(298, awaitFrame());
		assertEquals(298, ((Scale) _player.getChildren()[0]).getSelection());
		// paused with the clock past the end, a render clamps to the last frame that starts before it
		_player.handlePlayerLinkEvent(new PlayerLinkEvent(this, new Time(20, 1)));
		// Frame 299 starts at 299 × 1001/30000 ≈ 9.977 s, which is before the 10 s end, so it is
		// chosen here although only 298 is whole.
		assertEquals(299, awaitFrame());
	}

	@Test
	public void anOperationRendersThePausedFrameAgain() {
		// Seeks to frame 5 while the player is paused.
		_player.handlePlayerLinkEvent(new PlayerLinkEvent(this, Time.fromFrameNumber(5, FrameDuration.FPS_29_97)));
		assertEquals(5, awaitFrame());
		LayerComposition comp = (LayerComposition) _pm.getProject().getComposition("comp1");
		// Adding a null layer changes the composition, so the player must send a fresh render
		// event, and that render must still be at paused frame 5.
		_pm.postOperation(new AbstractNewLayerOperation<NullLayer>(_pm, comp, "new null") {
			protected NullLayer createNewLayer(ProjectManager pm, LayerComposition c, ProjectElementFactory f) {
				return f.newNullLayer();
			}
		});
		assertEquals(5, awaitFrame());
	}
}
