/*
 * Plays one media item's video in an OpenGL canvas placed inside an SWT scrolled area. The object
 * is a thread: its run loop renders frames in its own render context, then hands each finished
 * buffer and its frame time to the canvas's display callback through a shared atomic slot. Frames
 * that display cannot put back are queued so the render thread disposes them. Callers set zoom,
 * resolution and frame duration, wake the loop with play or forceRender, and end it with finish,
 * which joins the thread and returns the pooled canvas. Registered listeners hear about each
 * rendered frame and about reaching the end of the media.
 */
package ch.welrorel.javie.app.player;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.ImageSequenceItem;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.MediaInputPlaceholder;
import ch.welrorel.javie.core.MediaItem;
import ch.welrorel.javie.core.SolidColorItem;
import ch.welrorel.javie.core.TimeCode;
import ch.welrorel.javie.core.misc.AtiIntelLock;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;
import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import com.jogamp.opengl.DebugGL2;
import com.jogamp.opengl.DebugGL3bc;
import com.jogamp.opengl.DebugGL4bc;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extending Thread makes run() the render loop, and the GLEventListener callbacks (init, display)
 * are invoked by the canvas, so two threads meet in the fields below.
 */
public class VideoCanvas extends Thread implements GLEventListener {
    private static final Logger _logger = LoggerFactory.getLogger(VideoCanvas.class);

    /**
     * Platform checks are made once at class load. COCOA selects manual viewport offsets for
     * scrolling, and WIN32 without WINXP selects the one-pixel readback on Intel.
     */
    private static final boolean COCOA = SWT.getPlatform().equals("cocoa");
    private static final boolean WIN32 = SWT.getPlatform().equals("win32");
    private static final boolean WINXP = System.getProperty("os.name").equals("Windows XP");
    /**
     * Zero time, used as the zero delay, as the only frame time for media without a duration, and
     * as the polling step while waiting for display to end.
     */
    private static final Time TIME0 = Time.fromFrameNumber(0, FrameDuration.FPS_29_97);

    private final MediaItem _mediaItem;
    private final MediaInput _mediaInput;
    private final TimeKeeper _timeKeeper;
    
    private GLCanvasFactory.GLCanvasRecord _glCanvasRecord;
    private final ScrolledComposite _scrolled;
    private final GLCanvas _canvas;
    private GLU _glu;
    private GLUT _glut;
    
    /**
     * Holds {IVideoBuffer, Time}: the newest finished frame and its time. The render thread stores
     * it, and display takes it out while drawing and puts it back only if nothing newer arrived.
     */
    private final AtomicReference<Object[]> _videoBufferAndTimeRef = new AtomicReference<>();
    /**
     * Buffers display could not put back because a newer frame had replaced them. They are
     * disposed on the render thread in disposeOldVideoBuffers.
     */
    private final Queue<IVideoBuffer> _oldVideoBuffers = new ConcurrentLinkedQueue<>();

    /**
     * Null means the media's own frame duration is used, or 59.94 fps when that duration is not
     * positive.
     */
    private volatile Time _frameDuration;
    /**
     * Null selects automatic resolution during playback.
     */
    private volatile Resolution _resolution = Resolution.FULL;
    /**
     * 0.0 means fit to the scroll area; any other value scales the video frame bounds.
     */
    private double _zoom;
    private volatile boolean _showInfo;
    
    private Size2i _canvasSize;
    /**
     * The scroll values and the area height are only updated on Cocoa, where they offset the
     * viewport.
     */
    private int _hScroll;
    private int _vScroll;
    private int _scrollAreaHeight;
    private ControlListener _resizeListener;
    private SelectionListener _hScrollListener;
    private SelectionListener _vScrollListener;
    /**
     * Replaced by a new array on each change and never modified in place, so display reads four
     * consistent values through the volatile field.
     */
    private volatile int[] _viewport = new int[] {0, 0, 0, 0};

    /**
     * Guards waits and notifications on _playing, _forceRender and _finished between the caller
     * threads and the render loop.
     */
    private final Object _monitor = new Object();
    private boolean _glInitialized;
    private volatile boolean _playing;
    private volatile boolean _forceRender;
    private volatile boolean _finished;
    /**
     * True while display runs. The shutdown path of run spins on it before disposing the current
     * buffer.
     */
    private volatile boolean _displaying;

    private final ListenerList _playerThreadListeners = new ListenerList();

    /**
     * Keeps 30 samples of render delay, which drives autoResolution. The second average keeps
     * per-frame intervals and gives the measured FPS shown in the info overlay.
     */
    private final MovingAverage _delayAverage = new MovingAverage(30);
    private final MovingAverage _frameDurationAvg = new MovingAverage(30);

    @Inject
    private RenderContext _context;

    @Inject
    private GLGlobal _glGlobal;
    /**
     * Chooses how rendering is awaited before a buffer is handed over, in glFinish and at the end
     * of display.
     */
    private final boolean _intel;
    private final AtiIntelLock _atiIntelLock;
    
    /**
     * Each buffer is one RGBA pixel of unsigned bytes, the target of a one-pixel read. Buffer 1 is
     * used by the render thread and buffer 2 by display, so the two threads never write the same
     * buffer.
     */
    private final ByteBuffer _finishBuffer1;
    private final ByteBuffer _finishBuffer2;

    /**
     * Rejects items with no media input or no video. Initial sizing happens at the end of the
     * constructor, so the canvas shows the frame at 1:1 before the thread starts.
     */
    public VideoCanvas(Composite parent, MediaItem mediaItem, TimeKeeper timeKeeper) {
        super("VideoCanvas: " + mediaItem.getName());
        MediaInput mediaInput = mediaItem.getMediaInput();
        if (mediaInput == null) {
            throw new IllegalArgumentException("no MediaInput is available");
        }
        if (!mediaInput.isVideoAvailable()) {
            throw new IllegalArgumentException("no video is available");
        }

        // Must run before _glGlobal is read on the next line, because that field is only set by
        // injection.
        InjectorHolder.getInjector().injectMembers(this);
        _intel = _glGlobal.isIntel();
        _atiIntelLock = AtiIntelLock.get(_glGlobal);
        
        // Buffers exist exactly for Windows other than XP with Intel graphics, the only case in
        // which either one-pixel read happens.
        if (WIN32 && !WINXP && _intel) {
            _finishBuffer1 = ByteBuffer.allocate(4);
            _finishBuffer2 = ByteBuffer.allocate(4);
        } else {
            _finishBuffer1 = null;
            _finishBuffer2 = null;
        }

        _mediaItem = mediaItem;
        _mediaInput = mediaInput;
        _timeKeeper = timeKeeper;

        // The canvas and its scrolled area come from a factory pool and go back to it in cleanup.
        _glCanvasRecord = GLCanvasFactory.getFactory().getGLCanvas(parent);
        _scrolled = _glCanvasRecord.scrolled;
        _canvas = _glCanvasRecord.glCanvas;

        _canvas.addGLEventListener(this);

        if (COCOA) {
            cocoaListenToScrollAndResize();
            // Recorded before setZoom below, so the first viewport computed on Cocoa already uses
            // the real area height.
            _scrollAreaHeight = _scrolled.getClientArea().height;
        } else {
            listenToResize();
        }

        // _zoom starts at 0.0, so this call is not skipped by setZoom's no-change check and sizes
        // the canvas to the frame bounds.
        setZoom(1.0);
    }

    public Control getControl() {
        return _scrolled;
    }

    /**
     * Called by finish after the render thread has ended. It undoes the registrations made in the
     * constructor and returns the canvas to the pool.
     */
    private void cleanup() {
        _canvas.removeGLEventListener(this);

        if (_resizeListener != null) {
            _scrolled.removeControlListener(_resizeListener);
            _resizeListener = null;
        }

        // On Cocoa the scroll bars are listened to as well; a pooled canvas must not keep them.
        if (_hScrollListener != null) {
            _scrolled.getHorizontalBar().removeSelectionListener(_hScrollListener);
            _scrolled.getVerticalBar().removeSelectionListener(_vScrollListener);
            _hScrollListener = null;
            _vScrollListener = null;
        }

        // Nulling the record also makes a resize runnable still queued from listenToResize skip
        // its repaint once the canvas is released.
        if (_glCanvasRecord != null) {
            GLCanvasFactory.getFactory().releaseGLCanvas(_glCanvasRecord);
            _glCanvasRecord = null;
        }
    }

    /**
     * Each bar listener compares the selection with its cached value, so an event that does not
     * move the bar leaves the viewport and canvas untouched.
     */
    private void cocoaListenToScrollAndResize() {
        final ScrollBar hBar = _scrolled.getHorizontalBar();
        final ScrollBar vBar = _scrolled.getVerticalBar();

        _hScrollListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int scroll = hBar.getSelection();
                if (_hScroll != scroll) {
                    _hScroll = scroll;
                    updateViewport();
                }
            }
        };
        hBar.addSelectionListener(_hScrollListener);
        _vScrollListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int scroll = vBar.getSelection();
                if (_vScroll != scroll) {
                    _vScroll = scroll;
                    updateViewport();
                }
            }
        };
        vBar.addSelectionListener(_vScrollListener);

        // In fit mode the canvas is refitted at once. The area height and scroll positions are
        // read in a later event-loop turn, when the control may already be disposed, hence the
        // check.
        _resizeListener = new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                if (_zoom == 0.0) {
                    fitCanvasToScrollArea();
                }
                e.display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (_scrolled.isDisposed()) {
                            return;
                        }
                        int height = _scrolled.getClientArea().height;
                        int hScroll = hBar.getSelection();
                        int vScroll = vBar.getSelection();
                        if (_scrollAreaHeight != height ||
                            _hScroll != hScroll ||
                            _vScroll != vScroll) {

                            _scrollAreaHeight = height;
                            _hScroll = hScroll;
                            _vScroll = vScroll;
                            updateViewport();
                        }
                    }
                });
            }
        };
        _scrolled.addControlListener(_resizeListener);
    }

    /**
     * Off Cocoa the viewport keeps its origin at 0,0. A resize refits in fit mode and schedules
     * repaints, adding a direct canvas repaint on Windows other than XP.
     */
    private void listenToResize() {
        _resizeListener = new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                if (_zoom == 0.0) {
                    fitCanvasToScrollArea();
                }
                e.display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (_glCanvasRecord != null) {
                            _glCanvasRecord.awtFrame.repaint();
                            if (WIN32 && !WINXP) {
                                _canvas.repaint();
                            }
                        }
                    }
                });
            }
        };
        _scrolled.addControlListener(_resizeListener);
    }

    /**
     * Read once at the start of each loop pass, so a change applies from the next frame rendered.
     */
    public void setFrameDuration(Time frameDuration) {
        _frameDuration = frameDuration;
    }

    public Resolution getResolution() {
        return _resolution;
    }

    /**
     * The test treats null (automatic) as a value of its own, so a change between null and a fixed
     * resolution also counts. forceRender only redraws while paused; during playback the next
     * frame picks up the new value anyway.
     */
    public void setResolution(Resolution resolution) {
        if ((resolution != null && !resolution.equals(_resolution)) ||
           (resolution == null && _resolution != null)) {
            _resolution = resolution;
            forceRender();
        }
    }

    public double getZoom() {
        return _zoom;
    }

    /**
     * A zoom of 0.0 enters fit mode: the minimum size drops to 1x1 and the canvas is sized from
     * the client area. Otherwise both sides are scaled and truncated; for example, 1920x1080 at
     * 0.5 gives 960x540, and at 0.333 gives a width of 639.
     */
    public void setZoom(double zoom) {
        if (_zoom == zoom) {
            return;
        }
        _zoom = zoom;

        if (zoom == 0.0) {
            _scrolled.setMinSize(1, 1);
            fitCanvasToScrollArea();
        } else {
            VideoBounds bounds = _mediaInput.getVideoFrameBounds();
            int w = (int) (bounds.width * zoom);
            int h = (int) (bounds.height * zoom);

            _scrolled.setMinSize(w, h);
            setCanvasSize(w, h);
        }
    }

    public boolean isShowInfo() {
        return _showInfo;
    }

    /**
     * Only repaints: display redraws the frame still held in the slot, with or without the
     * overlay.
     */
    public void setShowInfo(boolean showInfo) {
        if (showInfo != _showInfo) {
            _showInfo = showInfo;
            _canvas.repaint();
        }
    }

    /**
     * Keeps a 10-pixel margin and fits the video aspect into what remains. Example: a 1010x310
     * client area leaves 1000x300, an aspect of 3.33. That is wider than 16:9 (1.78), so the
     * height limits: h = 300 and w = (int)(300 * 1.78) = 533.
     */
    private void fitCanvasToScrollArea() {
        Rectangle scrollArea = _scrolled.getClientArea();
        VideoBounds videoBounds = _mediaInput.getVideoFrameBounds();

        int availableWidth = scrollArea.width - 10;
        int availableHeight = scrollArea.height - 10;

        double scrollAspect = (double) availableWidth / (double) availableHeight;
        double videoAspect = (double) videoBounds.width / (double) videoBounds.height;
        
        int w, h;
        if (scrollAspect > videoAspect) {
            w = (int) (availableHeight * videoAspect);
            h = availableHeight;
        } else {
            w = availableWidth;
            h = (int) (availableWidth / videoAspect);
        }
        setCanvasSize(w, h);
    }

    /**
     * The size and viewport are updated on the calling SWT thread. The preferred size of the AWT
     * canvas is changed on the AWT event queue, and relayout happens only when the size really
     * differs.
     */
    private void setCanvasSize(final int width, final int height) {
        _canvasSize = new Size2i(width, height);
        updateViewport();

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                Dimension size = _canvas.getPreferredSize();
                if (size.width != width || size.height != height) {
                    _canvas.setPreferredSize(new Dimension(width, height));
                    _canvas.invalidate();
                    _canvas.getParent().validate();
                }
            }
        });
    }

    /**
     * The GL viewport origin is the bottom-left corner, so on Cocoa the y offset shifts the tall
     * canvas down. Example: canvas height 1080, area height 600, vScroll 0 gives y = 0 - 1080 +
     * 600 = -480, showing the top 600 rows; vScroll 480 gives y = 0, the bottom part. Repaints
     * only when the result changes.
     */
    private void updateViewport() {
        int[] viewport = new int[4];
        viewport[2] = _canvasSize.width;
        viewport[3] = _canvasSize.height;

        if (COCOA) {
            viewport[0] = -_hScroll;
            if (_scrollAreaHeight < _canvasSize.height) {
                viewport[1] = _vScroll - _canvasSize.height + _scrollAreaHeight;
            }
        }

        if (!Arrays.equals(_viewport, viewport)) {
            _viewport = viewport;
            _canvas.repaint();
        }
    }

    /**
     * Runs under the ATI/Intel lock like every other GL use here. display also calls it when the
     * flag is still unset.
     */
    @Override
    public void init(GLAutoDrawable drawable) {
        _atiIntelLock.lock();
        try {
            GL2 gl = drawable.getGL().getGL2();

            _glu = GLU.createGLU(gl);
            _glut = new GLUT();

            gl.glEnable(GL.GL_TEXTURE_2D);
            gl.glColor4f(1f, 1f, 1f, 1f);
            gl.glClearColor(0f, 0f, 0f, 1f);
            gl.glClear(GL.GL_COLOR_BUFFER_BIT);
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadIdentity();
            _glInitialized = true;
        } finally {
            _atiIntelLock.unlock();
        }
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        // After finish, nothing more is drawn; the render thread is disposing buffers by then.
        if (_finished) {
            return;
        }
        if (!_glInitialized) {
            init(drawable);
        }

        Object[] vbAndTime = null;
        _displaying = true;
        _atiIntelLock.lock();
        try {
            GL2 gl = drawable.getGL().getGL2();

            // Taking the buffer out of the slot means the render thread's getAndSet cannot return,
            // and so dispose, the buffer being drawn. An empty slot returns without drawing, while
            // the finally block still clears _displaying.
            vbAndTime = _videoBufferAndTimeRef.getAndSet(null);
            if (vbAndTime == null) {
                return;
            }
            IVideoBuffer vb = (IVideoBuffer) vbAndTime[0];

            int[] vp = _viewport;
            gl.glViewport(vp[0], vp[1], vp[2], vp[3]);
            VideoBounds bounds = vb.getBounds();
            int w = bounds.width;
            int h = bounds.height;
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glLoadIdentity();
            // The projection maps frame units onto the viewport with y flipped, so texture row 0
            // is at the top, and a reduced-resolution buffer with smaller bounds still fills the
            // whole viewport.
            _glu.gluOrtho2D(0f, w, h, 0f);
            gl.glBindTexture(GL.GL_TEXTURE_2D, vb.getTexture());
            gl.glBegin(GL2.GL_QUADS);
            gl.glTexCoord2f(0f, 0f);
            gl.glVertex2f(0f, 0f);
            gl.glTexCoord2f(1f, 0f);
            gl.glVertex2f(w, 0f);
            gl.glTexCoord2f(1f, 1f);
            gl.glVertex2f(w, h);
            gl.glTexCoord2f(0f, 1f);
            gl.glVertex2f(0f, h);
            gl.glEnd();
            gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
            
            if (_showInfo) {
                gl.glPushAttrib(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_ENABLE_BIT | GL2.GL_CURRENT_BIT);
                gl.glLoadIdentity();
                // The matrix mode is still projection. The overlay is projected in viewport
                // pixels, so the text keeps a fixed size at any zoom.
                _glu.gluOrtho2D(0f, vp[2], vp[3], 0f);
                drawInfo(gl, (Time) vbAndTime[1]);
                gl.glPopAttrib();
            }
            // On Windows other than XP with Intel, a one-pixel read, which has to wait for prior
            // drawing, is used instead of glFinish(). The constructor's buffers exist only for this exact
            // condition, so the two must stay in sync.
            if (WIN32 && !WINXP && _intel) {
                gl.glReadPixels(0, 0, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, _finishBuffer2);
            } else {
                gl.glFinish();
            }
        } finally {
            _atiIntelLock.unlock();
            if (vbAndTime != null) {
                // The buffer goes back only if the slot is still empty. If the render thread
                // stored a newer frame meanwhile, this one is queued for disposal on the render
                // thread instead.
                if (!_videoBufferAndTimeRef.compareAndSet(null, vbAndTime)) {
                    _oldVideoBuffers.add((IVideoBuffer) vbAndTime[0]);
                }
            }
            _displaying = false;
        }
    }
    
    /**
     * The first line names the kind of media, tested in order: composition, solid color,
     * placeholder input, image sequence, then video or image depending on whether a frame duration
     * exists. Each line is 12 pixels high, in a translucent box at (10,10) that is 2 pixels wider
     * than the widest string.
     */
    private void drawInfo(GL2 gl, Time time) {
        List<String> info = new ArrayList<>();

        VideoBounds bounds = _mediaInput.getVideoFrameBounds();
        Time frameDuration = _mediaInput.getVideoFrameDuration();
        if (_mediaItem instanceof CompositionItem) {
            String bpc;
            switch (((CompositionItem) _mediaItem).getComposition().getColorMode()) {
            case RGBA8:
                bpc = "8 bpc";
                break;
            case RGBA16:
                bpc = "16 bpc";
                break;
            case RGBA16_FLOAT:
                bpc = "16 bpc float";
                break;
            case RGBA32_FLOAT:
                bpc = "32 bpc float";
                break;
            default:
                bpc = "unknown bpc";
                break;
            }
            info.add(String.format("Composition: %d x %d, %s", bounds.width, bounds.height, bpc));
        } else if (_mediaItem instanceof SolidColorItem) {
            Color color = ((SolidColorItem) _mediaItem).getColor();
            // Color channels are scaled from 0..1 and truncated; 0.5 shows as 127.
            info.add(String.format("Solid Color: %d x %d, R:%d G:%d B:%d",
                    bounds.width, bounds.height,
                    (int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255)));
        } else if (_mediaItem.getMediaInput() instanceof MediaInputPlaceholder) {
            info.add(String.format("Placeholder: %d x %d", bounds.width, bounds.height));
        } else if (_mediaItem instanceof ImageSequenceItem) {
            info.add(String.format("Image Sequence: %d x %d", bounds.width, bounds.height));
        } else if (frameDuration != null) {
            info.add(String.format("Video: %d x %d", bounds.width, bounds.height));
        } else {
            info.add(String.format("Image: %d x %d", bounds.width, bounds.height));
        }

        if (frameDuration != null) {
            // Frame and time lines need a positive frame duration; otherwise only the measured FPS
            // is shown.
            if (frameDuration.timeValue > 0) {
                Time duration = _mediaInput.getDuration();
                info.add(String.format("Frame: %d / %d", time.toFrameNumber(frameDuration), duration.toFrameNumber(frameDuration)));
                info.add(String.format("Time: %s / %s", TimeCode.toTimeCode(time, frameDuration), TimeCode.toTimeCode(duration, frameDuration)));
                // Measured FPS is the reciprocal of the average frame interval; an average of 0.04
                // s shows 25.00.
                info.add(String.format("FPS: %.2f / %.2f", 1.0 / _frameDurationAvg.getSampledAverage(), 1.0 / frameDuration.toSecond()));
            } else {
                info.add(String.format("FPS: %.2f", 1.0 / _frameDurationAvg.getSampledAverage()));
            }
        }

        int infoWidth = 0;
        int infoHeight = info.size() * 12;
        for (String s : info) {
            infoWidth = Math.max(infoWidth, _glut.glutBitmapLength(GLUT.BITMAP_HELVETICA_10, s));
        }
        infoWidth += 2;

        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        
        gl.glColor4f(0f, 0f, 0f, 0.4f);
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2f(10, 10);
        gl.glVertex2f(10 + infoWidth, 10);
        gl.glVertex2f(10 + infoWidth, 10 + infoHeight);
        gl.glVertex2f(10, 10 + infoHeight);
        gl.glEnd();
        
        gl.glDisable(GL.GL_BLEND);
        
        gl.glColor4f(0f, 1f, 0f, 1f);
        int i = 0;
        for (String s : info) {
            // Text baselines sit at y = 20, 32, 44 and so on, one per 12-pixel row inside the box.
            gl.glRasterPos2f(11, 20 + i++ * 12);
            _glut.glutBitmapString(GLUT.BITMAP_HELVETICA_10, s);
        }
    }

    /**
     * The viewport is set on each frame in display from _viewport, so resizes need nothing here.
     */
    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
    }

    /**
     * Activates the render context for this thread and wraps its GL in the JOGL debug pipeline
     * matching the richest compatibility profile available. The context is deactivated when the
     * loop ends.
     */
    @Override
    public void run() {
        AudioMode audioMode = AudioMode.STEREO_48KHZ_INT16;

        _context.activate();
        try {
            _context.getGL();
            GLContext glContext = GLContext.getCurrent();
            GL downstreamGL = glContext.getGL();
            if (downstreamGL.isGL4bc()) {
                glContext.setGL(new DebugGL4bc(downstreamGL.getGL4bc()));
            } else if (downstreamGL.isGL3bc()) {
                glContext.setGL(new DebugGL3bc(downstreamGL.getGL3bc()));
            } else {
                glContext.setGL(new DebugGL2(downstreamGL.getGL2()));
            }
            GL2 gl2 = _context.getGL().getGL2();

            // Media without a duration get one frame at time zero. Listeners hear of its render
            // and of the end, then the thread blocks until finish, so the finally block runs only
            // at shutdown.
            Time duration = _mediaInput.getDuration();
            if (duration == null) {
                Resolution resolution = _resolution;
                _context.reset();
                _context.setVideoResolution(resolution);
                _context.setColorMode(ColorMode.RGBA8);

                IVideoBuffer vb = null;
                try {
                    _atiIntelLock.lock();
                    try {
                        vb = _mediaInput.getVideoFrame(TIME0);
                    } finally {
                        _atiIntelLock.unlock();
                    }
                } catch (Exception e) {
                    _logger.error("error getting video frame", e);
                } catch (InternalError e) {
                    if (!e.getMessage().contains("glGetError")) {
                        throw e;
                    }
                    _logger.error("error getting video frame", e);
                }
                if (vb != null) {
                    _atiIntelLock.lock();
                    try {
                        setTexParametersForDisplay(vb, resolution, gl2);
                        glFinish(gl2, vb);
                    } finally {
                        _atiIntelLock.unlock();
                    }
                    _videoBufferAndTimeRef.getAndSet(new Object[] {vb, TIME0});
                    _canvas.repaint();

                    fireThreadRender(TIME0);
                }
                fireThreadEndOfDuration(TIME0);
                synchronized (_monitor) {
                    while (!_finished) {
                        try {
                            _monitor.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                return;
            }

            // Set so the first pass renders even while paused.
            _forceRender = true;
            long prevFrame = -1L;
            Time prevBase = _timeKeeper.getTimeAndBase()[1];
            Time delay = TIME0;
            Resolution prevResolution = null;

            Time[] timeAndBase;
            // The loop ends when waitForRendering returns null after finish.
            while ((timeAndBase = waitForRendering()) != null) {
                // A force request counts only while paused; during playback it is cleared, since
                // the next frame is rendered anyway.
                boolean forceRender = !_playing && _forceRender;
                _forceRender = false;

                Time frameDuration = _frameDuration;
                if (frameDuration == null) {
                    Time fd = _mediaInput.getVideoFrameDuration();
                    frameDuration = (fd.timeValue > 0) ?
                            fd :
                            FrameDuration.FPS_59_94;
                }

                // A different base object from the time keeper is taken as a seek.
                boolean seek = (timeAndBase[1] != prevBase);
                prevBase = timeAndBase[1];
                // Without a seek, the render delay of the previous frame is added, so the frame
                // chosen is the one due when it will actually appear.
                Time compensatedTime = seek ? timeAndBase[0] : timeAndBase[0].add(delay);
                delay = TIME0;

                long frameNumber = compensatedTime.toFrameNumber(frameDuration);
                boolean early = false;
                // While paused, a forced render never goes back before the last frame shown unless
                // a seek happened. During playback, if the clock has not passed the last frame,
                // the next one is rendered early and shown after sleepUntilFrameTime.
                if (!seek) {
                    if (forceRender) {
                        frameNumber = Math.max(frameNumber, prevFrame);
                    } else if (frameNumber <= prevFrame) {
                        frameNumber = prevFrame + 1;
                        early = true;
                    }
                }

                Time frameTime = Time.fromFrameNumber(frameNumber, frameDuration);
                boolean fireEndOfDuration = false;

                // Past the end, the frame clamps to the last one and playback stops. The end event
                // fires only if playback was running.
                if (!frameTime.before(duration)) {
                    // One time unit less than a frame is added, so a partial last frame counts,
                    // then one frame is stepped back. The max with 0 keeps the frame number
                    // non-negative.
                    Time lastFramePlusOne = duration.add(new Time(frameDuration.timeValue - 1, frameDuration.timeScale));
                    frameNumber = Math.max(lastFramePlusOne.toFrameNumber(frameDuration) - 1, 0);
                    frameTime = Time.fromFrameNumber(frameNumber, frameDuration);

                    fireEndOfDuration = _playing;
                    synchronized (_monitor) {
                        _playing = false;
                    }
                }

                // Moves the time keeper to the frame actually shown, for example the clamped last
                // frame.
                if (forceRender) {
                    _timeKeeper.setTime(frameTime);
                }

                // An explicit resolution is used as set. A forced render while paused uses full
                // resolution. Automatic mode during playback steps down when the average delay
                // exceeds 1.5 frame durations, about 0.05 s at 29.97 fps. Clearing prevResolution
                // makes the next automatic frame start again at full.
                Resolution resolution = _resolution;
                if (resolution != null) {
                    prevResolution = null;
                } else if (forceRender) {
                    resolution = Resolution.FULL;
                    prevResolution = null;
                } else {
                    resolution = autoResolution(prevResolution, frameDuration.toSecond() * 1.5);
                    prevResolution = resolution;
                }

                // The context is reset and reconfigured before every frame, so nothing carries
                // over from the previous one.
                _context.reset();
                _context.setVideoResolution(resolution);
                _context.setColorMode(ColorMode.RGBA8);
                _context.setVideoFrameDuration(frameDuration);
                _context.setAudioMode(audioMode);
                _context.setAudioAnimationRate(audioMode.sampleRate / 100);

                IVideoBuffer vb = null;
                // Compositions are read under the player read lock, with expressions prepared
                // before the frame is fetched; other media only take the ATI/Intel lock.
                if (_mediaItem instanceof CompositionItem) {
                    PlayerLock.readLock().lock();
                    try {
                        Composition comp = ((CompositionItem) _mediaItem).getComposition();
                        comp.prepareExpression(_context.createInitialExpressionScope(comp));

                        _atiIntelLock.lock();
                        try {
                            vb = _mediaInput.getVideoFrame(frameTime);
                        } finally {
                            _atiIntelLock.unlock();
                        }
                    } catch (Exception e) {
                        _logger.error("error getting video frame", e);
                    } catch (InternalError e) {
                        // Only InternalErrors whose message mentions glGetError are logged and the
                        // frame skipped; any other is rethrown and ends the loop.
                        if (!e.getMessage().contains("glGetError")) {
                            throw e;
                        }
                        _logger.error("error getting video frame", e);
                    } finally {
                        PlayerLock.readLock().unlock();
                    }
                } else {
                    try {
                        _atiIntelLock.lock();
                        try {
                            vb = _mediaInput.getVideoFrame(frameTime);
                        } finally {
                            _atiIntelLock.unlock();
                        }
                    } catch (Exception e) {
                        _logger.error("error getting video frame", e);
                    } catch (InternalError e) {
                        if (!e.getMessage().contains("glGetError")) {
                            throw e;
                        }
                        _logger.error("error getting video frame", e);
                    }
                }

                // The texture is finished before its buffer is published, so the canvas's context
                // never samples a half-rendered frame.
                if (vb != null) {
                    _atiIntelLock.lock();
                    try {
                        setTexParametersForDisplay(vb, resolution, gl2);
                        glFinish(gl2, vb);
                    } finally {
                        _atiIntelLock.unlock();
                    }

                    // Measured right after rendering: how far the clock moved meanwhile, or zero
                    // after a seek or a non-positive difference.
                    delay = calcDelay(timeAndBase);
                    if (early) {
                        // If a seek, pause or finish interrupts the wait, the early frame is
                        // discarded and no delay is carried into the next pass.
                        if (!sleepUntilFrameTime(frameTime, timeAndBase[1])) {
                            vb.dispose();
                            vb = null;
                            delay = TIME0;
                        }
                    }

                    if (vb != null) {
                        // The replaced entry was never taken by display, which removes whatever it
                        // draws, so it can be disposed here.
                        Object[] old = _videoBufferAndTimeRef.getAndSet(new Object[] {vb, frameTime});
                        _canvas.repaint();
                        if (old != null) {
                            ((IVideoBuffer) old[0]).dispose();
                        }

                        fireThreadRender(frameTime);

                        if (_logger.isTraceEnabled()) {
                            if (frameNumber > prevFrame + 1) {
                                _logger.trace((frameNumber - prevFrame - 1) + " frames dropped");
                            }
                        }
                        prevFrame = frameNumber;

                        // Averages restart after a forced render. Otherwise each interval counts
                        // as at least one frame duration: at 30 fps, a 20 ms render counts as 1/30
                        // s, while a 50 ms one counts as 0.05 s, showing 20 FPS.
                        if (forceRender) {
                            _delayAverage.reset();
                            _frameDurationAvg.reset();
                        } else {
                            _delayAverage.add(delay.toSecond());
                            _frameDurationAvg.add((delay.before(frameDuration) ? frameDuration : delay).toSecond());
                        }
                    }
                }
                // Frees buffers that display queued because a newer frame had replaced them.
                disposeOldVideoBuffers();
                if (fireEndOfDuration) {
                    fireThreadEndOfDuration(frameTime);
                }
            }
        } finally {
            // The current buffer is disposed only after any running display has returned.
            while (_displaying) {
                sleep(FrameDuration.FPS_29_97);
            }

            Object[] vbAndTime = _videoBufferAndTimeRef.getAndSet(null);
            if (vbAndTime != null) {
                ((IVideoBuffer) vbAndTime[0]).dispose();
            }
            disposeOldVideoBuffers();
            _context.deactivate();
        }
    }

    /**
     * Wakes waitForRendering; run honours the request only while paused.
     */
    public void forceRender() {
        synchronized (_monitor) {
            _forceRender = true;
            _monitor.notify();
        }
    }

    /**
     * The unsynchronized check skips redundant calls; notify wakes a paused loop when playback
     * starts.
     */
    public void play(boolean play) {
        if (_playing == play) {
            return;  // no change
        }
        synchronized (_monitor) {
            _playing = play;
            _monitor.notify();
        }
    }

    /**
     * The notify wakes whichever wait the render thread is in, then join waits for its shutdown
     * path to dispose buffers before the canvas is released. join returns at once if the thread
     * was never started.
     */
    public void finish() {
        if (_finished) {
            return;
        }
        synchronized (_monitor) {
            _finished = true;
            _monitor.notify();
        }
        try {
            join();
        } catch (InterruptedException e) {
        }

        cleanup();
    }

    /**
     * On Intel the buffer's texture is attached to color attachment 0 of the bound framebuffer, so
     * the wait applies to that texture, then detached again. On Windows other than XP the wait is
     * a one-pixel read.
     */
    private void glFinish(GL2 gl, IVideoBuffer vb) {
        if (!_intel) {
            gl.glFinish();
            return;
        }
        gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, vb.getTexture(), 0);
        if (WIN32 && !WINXP) {
            gl.glReadPixels(0, 0, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, _finishBuffer1);
        } else {
            gl.glFinish();
        }
        gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, 0, 0);
    }

    /**
     * Full resolution uses nearest filtering for pixel-exact display at 1:1. Reduced buffers are
     * stretched over the viewport, so linear filtering with edge clamping smooths them without
     * wrapping at the borders.
     */
    private void setTexParametersForDisplay(IVideoBuffer vb, Resolution resolution, GL2 gl) {
        gl.glBindTexture(GL.GL_TEXTURE_2D, vb.getTexture());
        if (Resolution.FULL.equals(resolution)) {
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        } else {
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
        }
        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
    }

    /**
     * Steps down FULL, HALF, ONETHIRD, QUARTER while the average delay exceeds the threshold,
     * resetting the average at each step so the next step needs fresh samples. Any other previous
     * value yields QUARTER. It never steps back up until prevResolution is cleared.
     */
    private Resolution autoResolution(Resolution prevResolution, double avgThreshold) {
        if (prevResolution == null) {
            return Resolution.FULL;
        } else if (_delayAverage.getAverage() > avgThreshold) {
            if (prevResolution.equals(Resolution.FULL)) {
                _delayAverage.reset();
                return Resolution.HALF;
            } else if (prevResolution.equals(Resolution.HALF)) {
                _delayAverage.reset();
                return Resolution.ONETHIRD;
            } else {
                return Resolution.QUARTER;
            }
        }
        return prevResolution;
    }

    private Time[] waitForRendering() {
        // This check skips the lock when there is work already; the inner loop repeats on spurious
        // wakeups.
        if (!_playing && !_forceRender) {
            synchronized (_monitor) {
                while (!_playing && !_forceRender && !_finished) {
                    try {
                        _monitor.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return _finished ? null : _timeKeeper.getTimeAndBase();
    }

    /**
     * Splits nanoseconds into milliseconds plus a remainder: 0.0334 s is 33,400,000 ns, so 33 ms
     * and 400,000 ns. Zero or negative times return at once.
     */
    private void sleep(Time time) {
        if (time.timeValue > 0) {
            try {
                long sleep = (long) (time.toSecond() * 1000000000);
                Thread.sleep(sleep / 1000000, (int) (sleep % 1000000));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A base that has changed means a seek happened during rendering, so no delay is carried over.
     */
    private Time calcDelay(Time[] timeAndBase) {
        Time[] curTimeAndBase = _timeKeeper.getTimeAndBase();
        if (curTimeAndBase[1] != timeAndBase[1]) {
            return TIME0;
        }
        Time delay = curTimeAndBase[0].subtract(timeAndBase[0]);
        return (delay.timeValue > 0) ? delay : TIME0;
    }

    /**
     * Returns true once the clock reaches the frame time, and false on a seek, a pause or finish.
     */
    private boolean sleepUntilFrameTime(Time frameTime, Time tkBase) {
        while (_playing && !_finished) {
            Time[] curTimeAndBase = _timeKeeper.getTimeAndBase();
            if (curTimeAndBase[1] != tkBase) {
                return false;  // seek
            }
            Time sleepTime = frameTime.subtract(curTimeAndBase[0]);
            if (sleepTime.timeValue <= 0) {
                return true;  // reached
            }
            sleep(sleepTime);
        }
        return false;
    }

    /**
     * Iterator removal on the concurrent queue lets display keep adding while this runs.
     */
    private void disposeOldVideoBuffers() {
        for (Iterator<IVideoBuffer> it = _oldVideoBuffers.iterator(); it.hasNext();) {
            IVideoBuffer old = it.next();
            old.dispose();
            it.remove();
        }
    }

    public void addPlayerThreadListener(PlayerThreadListener listener) {
        _playerThreadListeners.add(listener);
    }

    public void removePlayerThreadListener(PlayerThreadListener listener) {
        _playerThreadListeners.remove(listener);
    }

    /**
     * Events fire on the render thread. ListenerList hands out an array snapshot, so listeners may
     * be added or removed while firing.
     */
    private void fireThreadRender(Time time) {
        PlayerThreadEvent event = new PlayerThreadEvent(this, time);
        for (Object listener : _playerThreadListeners.getListeners()) {
            ((PlayerThreadListener) listener).threadRender(event);
        }
    }

    private void fireThreadEndOfDuration(Time time) {
        PlayerThreadEvent event = new PlayerThreadEvent(this, time);
        for (Object listener : _playerThreadListeners.getListeners()) {
            ((PlayerThreadListener) listener).threadEndOfDuration(event);
        }
    }

}
