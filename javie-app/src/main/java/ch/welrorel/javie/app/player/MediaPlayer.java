/*
 * Plays a single media item inside an SWT composite, with a seek scale and five transport buttons
 * under the picture. setMediaItem creates an AudioThread and/or a VideoCanvas, and both share one
 * TimeKeeper: the audio thread's clock when audio could be opened, otherwise one driven by system
 * time. Render callbacks from the playing side schedule a scale refresh and pass the current time
 * to linked players as PlayerLinkEvents. Link events from other players move this player's clock
 * and pause it while they scrub. For compositions, project edits mark the picture dirty and a
 * shadow operation repaints it; close finishes the workers and unregisters from the project hub.
 */
package ch.welrorel.javie.app.player;

import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.Activator;
import ch.welrorel.javie.app.IntervalTask;
import ch.welrorel.javie.app.project.ProjectEvent;
import ch.welrorel.javie.app.project.ProjectEventHub;
import ch.welrorel.javie.app.project.ProjectListener;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.MediaItem;
import ch.welrorel.javie.core.Project;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayer extends Composite
	implements PlayerThreadListener, PlayerLinkListener, ProjectListener {
	
	private static final Logger _logger = LoggerFactory.getLogger(MediaPlayer.class);
	
	// images
	private static final Image IMG_PLAYER_PLAY = Activator.getDefault().getImageRegistry().get("IMG_PLAYER_PLAY");
	private static final Image IMG_PLAYER_PAUSE = Activator.getDefault().getImageRegistry().get("IMG_PLAYER_PAUSE");
	private static final Image IMG_PLAYER_HEAD = Activator.getDefault().getImageRegistry().get("IMG_PLAYER_HEAD");
	private static final Image IMG_PLAYER_PREV = Activator.getDefault().getImageRegistry().get("IMG_PLAYER_PREV");
	private static final Image IMG_PLAYER_NEXT = Activator.getDefault().getImageRegistry().get("IMG_PLAYER_NEXT");
	private static final Image IMG_PLAYER_LAST = Activator.getDefault().getImageRegistry().get("IMG_PLAYER_LAST");
	
	// UI widgets
	private Scale _scale;
	/**
	 * Its image switches between play and pause in resume() and pause(), so it always shows the
	 * action the next click will perform.
	 */
	private Button _playButton;
	
	// Worker objects
	private MediaItem _mediaItem;
	/**
	 * Stays null until setMediaItem, which is why the button handlers check it before use.
	 */
	private TimeKeeper _timeKeeper;
	private AudioThread _audioThread;
	private VideoCanvas _videoCanvas;
	
	// helper fields
	private Time _duration;
	/**
	 * Converts between scale positions and times: the video frame duration, 59.94 fps when that is
	 * not positive, or 1/48000 s for audio-only input. It stays null when the duration is unknown,
	 * and then setFrameNumber and updateScale do nothing.
	 */
	private Time _frameDuration;
	/**
	 * Set only when a scrub paused a playing player, so that mouse up, key release, focus loss or
	 * an end-scrub link event knows to resume playback.
	 */
	private boolean _scrubbing;
	private boolean _audioScrubEnabled = true;
	/**
	 * Starts true; while hidden, link events only move the clock and set _dirty instead of
	 * rendering.
	 */
	private volatile boolean _hidden = true;
	/**
	 * Means a repaint is owed, either after a project edit or after a link event received while
	 * hidden; it is cleared once forceRender is called for it.
	 */
	private volatile boolean _dirty;
	
	// helper objects
	private final IntervalTask _scaleUpdateTask = new IntervalTask(getDisplay(), 100) {
		@Override
		public void run() {
			updateScale();
		}
	};
	
	/**
	 * getListeners() returns an array snapshot, so listeners may be added or removed while
	 * notifyPlayerTime iterates.
	 */
	private final ListenerList _playerLinkListeners = new ListenerList();
	
	/**
	 * Only the scale and buttons exist after construction; nothing plays until setMediaItem is
	 * called.
	 */
	public MediaPlayer(Composite parent, int style) {
		super(parent, style);
		
		setLayout(new FormLayout());
		createControls();
	}

	private void createControls() {
		_scale = new Scale(this, SWT.HORIZONTAL);
		
		Button headButton = new Button(this, SWT.PUSH | SWT.FLAT);
		headButton.setImage(IMG_PLAYER_HEAD);
		
		Button prevButton = new Button(this, SWT.PUSH | SWT.FLAT);
		prevButton.setImage(IMG_PLAYER_PREV);
		
		_playButton = new Button(this, SWT.PUSH | SWT.FLAT);
		_playButton.setImage(IMG_PLAYER_PLAY);
		
		Button nextButton = new Button(this, SWT.PUSH | SWT.FLAT);
		nextButton.setImage(IMG_PLAYER_NEXT);
		
		Button lastButton = new Button(this, SWT.PUSH | SWT.FLAT);
		lastButton.setImage(IMG_PLAYER_LAST);
		
		FormData data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		// The scale fills a 30-pixel strip directly above the play button, and its right and left
		// edges stay 5 pixels inside the composite.
		data.top = new FormAttachment(_playButton, -30, SWT.TOP);
		data.bottom = new FormAttachment(_playButton, 0, SWT.TOP);
		_scale.setLayoutData(data);
		
		data = new FormData();
		// Attaching both sides to the scale's centre centres the play button at its preferred
		// width; prev/head are chained to its left and next/last to its right.
		data.left = new FormAttachment(_scale, 0, SWT.CENTER);
		data.right = new FormAttachment(_scale, 0, SWT.CENTER);
		data.top = new FormAttachment(100, -30);
		data.bottom = new FormAttachment(100, -5);
		_playButton.setLayoutData(data);
		
		data = new FormData();
		data.right = new FormAttachment(_playButton, 0, SWT.LEFT);
		data.top = new FormAttachment(_playButton, 0, SWT.TOP);
		data.bottom = new FormAttachment(_playButton, 0, SWT.BOTTOM);
		prevButton.setLayoutData(data);
		
		data = new FormData();
		data.right = new FormAttachment(prevButton, 0, SWT.LEFT);
		data.top = new FormAttachment(_playButton, 0, SWT.TOP);
		data.bottom = new FormAttachment(_playButton, 0, SWT.BOTTOM);
		headButton.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(_playButton, 0, SWT.RIGHT);
		data.top = new FormAttachment(_playButton, 0, SWT.TOP);
		data.bottom = new FormAttachment(_playButton, 0, SWT.BOTTOM);
		nextButton.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(nextButton, 0, SWT.RIGHT);
		data.top = new FormAttachment(_playButton, 0, SWT.TOP);
		data.bottom = new FormAttachment(_playButton, 0, SWT.BOTTOM);
		lastButton.setLayoutData(data);
		
		_playButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// A null clock means no media is set yet, so the click is ignored.
				if (_timeKeeper != null) {
					if (_timeKeeper.isPaused())
						resume();
					else
						pause();
				}
			}
		});
		headButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setFrameNumber(0);
			}
		});
		lastButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The scale maximum is nFrames - 1, so this jumps to the last frame.
				setFrameNumber(_scale.getMaximum());
			}
		});
		// Handles holding prev or next: a press steps once. After 500 ms, each frame reported by
		// the render listener triggers the next step from that frame, so stepping waits for each
		// frame to be drawn. Leaving the button stops stepping, and re-entering continues it.
		class PrevNextButtonTracker
			extends MouseAdapter implements PlayerThreadListener, Listener {
			
			private int incrDecr;
			private long mouseDownTime = -1;
			private boolean mouseIsInside;
			/**
			 * Latest rendered frame not yet used for a step, or -1 when none is pending. It is
			 * atomic because the render callback writes it and the UI thread consumes it.
			 */
			private AtomicInteger frameNumber = new AtomicInteger(-1);
			
			PrevNextButtonTracker(boolean prev) {
				incrDecr = (prev) ? -1 : 1;
			}
			
			public void mouseDown(MouseEvent e) {
				if (e.button == 1) {
					mouseDownTime = System.currentTimeMillis();
					mouseIsInside = true;
					
					if (_videoCanvas != null) {
						_videoCanvas.addPlayerThreadListener(this);
						// The sign comes from the constructor, and the magnitude is reset on each
						// press to suit the media type.
						incrDecr = (incrDecr > 0) ? 1 : -1;
					}
					else {
						_audioThread.addPlayerThreadListener(this);
						// Audio-only media counts frames of 1/48000 s (see setMediaItem), so one step
						// here is 4800 / 48000 = 0.1 s.
						incrDecr = (incrDecr > 0) ? 4800 : -4800;
					}
					
					// Display filters see release and movement even after the pointer has left the
					// button.
					e.display.addFilter(SWT.MouseMove, this);
					e.display.addFilter(SWT.MouseUp, this);
					e.display.addFilter(SWT.Deactivate, this);
					
					// When playing, the first press only pauses. When paused it steps at once:
					// selection 10 with next gives frame 11.
					if (_timeKeeper != null && !_timeKeeper.isPaused()) {
						pause();
					}
					else {					
						MediaPlayer.this.setFrameNumber(_scale.getSelection() + incrDecr);
					}
				}
			}
			
			/**
			 * Records the rendered frame, then checks on the display thread. Within the first 500
			 * ms it retries via timerExec after the remaining time, e.g. 380 ms if the press was
			 * 120 ms ago. Later, with the pointer inside and a frame pending, it steps from that
			 * frame.
			 */
			public void threadRender(PlayerThreadEvent event) {
				frameNumber.set((int) event.time.toFrameNumber(_frameDuration));
				
				getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// Release resets mouseDownTime to -1, which stops pending runnables from
						// stepping or rescheduling.
						if (mouseDownTime >= 0) {
							long t = System.currentTimeMillis();
							int fn;
							
							if (t - mouseDownTime >= 500 && mouseIsInside && (fn = frameNumber.getAndSet(-1)) >= 0) {
								setFrameNumber(fn + incrDecr);
							}
							else {
								getDisplay().timerExec((int) (500 - (t - mouseDownTime)), this);
							}
						}						
					}
				});
			}
			
			public void threadEndOfDuration(PlayerThreadEvent event) {
				// do nothing
			}

			/**
			 * MouseUp or Deactivate ends the hold. It unsubscribes from render events and removes
			 * all three filters so they do not outlive this press.
			 */
			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.MouseUp :
				case SWT.Deactivate :
					mouseDownTime = -1;
					mouseIsInside = false;
					
					if (_videoCanvas != null) {
						_videoCanvas.removePlayerThreadListener(this);
					}
					else {
						_audioThread.removePlayerThreadListener(this);
					}
					
					e.display.removeFilter(SWT.MouseMove, this);
					e.display.removeFilter(SWT.MouseUp, this);
					e.display.removeFilter(SWT.Deactivate, this);
					break;
					
				case SWT.MouseMove :
					boolean oldInside = mouseIsInside;
					
					Button b = (Button) e.widget;
					Point size = b.getSize();
					// The event coordinates are compared with the button's size to decide whether
					// the pointer is over it.
					mouseIsInside = e.x >= 0 && e.x < size.x && e.y >= 0 && e.y < size.y;
					
					int fn;
					// On re-entry, a frame rendered while the pointer was outside is consumed and
					// stepping restarts from it.
					if (!oldInside && mouseIsInside && (fn = frameNumber.getAndSet(-1)) >= 0) {
						setFrameNumber(fn + incrDecr);
					}
					break;
				}
			}
			
			/**
			 * Out-of-range targets are dropped rather than clamped, so holding at either end stops
			 * stepping instead of repeatedly seeking to the boundary.
			 */
			private void setFrameNumber(int frameNumber) {
				if (frameNumber < 0 || frameNumber > _scale.getMaximum())
					return;
				
				MediaPlayer.this.setFrameNumber(frameNumber);
			}
		}
		prevButton.addMouseListener(new PrevNextButtonTracker(true));
		nextButton.addMouseListener(new PrevNextButtonTracker(false));
	}
	

	/**
	 * Finishes the workers first, then pauses the clock so it no longer advances.
	 */
	public void close() {
		if (_audioThread != null) {
			_audioThread.finish();
		}
		
		if (_videoCanvas != null) {
			_videoCanvas.finish();
		}
		
		if (_timeKeeper != null)
			_timeKeeper.pause();		
		
		ProjectEventHub.getHub().removeProjectListener(this);
	}

	/**
	 * May be called once; a second call or an item without MediaInput throws. Failure to create
	 * the AudioThread is only logged, and the player then runs on system time. The clock is chosen
	 * before the VideoCanvas is built, because the canvas receives it. Workers start last, after
	 * all listeners are attached.
	 */
	public void setMediaItem(MediaItem mediaItem) {
		if (_mediaItem != null)
			throw new IllegalStateException("MediaItem is already set");
		
		MediaInput input = mediaItem.getMediaInput();
		if (input == null)
			throw new IllegalArgumentException("no MediaInput is available");
		
		_mediaItem = mediaItem;
		
		if (input.isAudioAvailable()) {
			try {
				_audioThread = new AudioThread(_mediaItem);
			}
			catch (Exception ex) {
				_logger.warn("error creating AudioThread", ex);
			}
		}
		
		_timeKeeper = (_audioThread != null) ?
			_audioThread.getTimeKeeper() : TimeKeeper.fromSystemTime();
		
		if (input.isVideoAvailable()) {
			_videoCanvas = new VideoCanvas(this, _mediaItem, _timeKeeper);
			
			FormData data = new FormData();
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			data.top = new FormAttachment(0, 0);
			data.bottom = new FormAttachment(_scale, 0, SWT.TOP);
			Control control = _videoCanvas.getControl();
			control.setLayoutData(data);
			layout(new Control[]{ control });
			// The video canvas is the render-event source when present; the audio thread is used
			// only for audio-only input.
			_videoCanvas.addPlayerThreadListener(this);
		}
		else if (_audioThread != null) {
			_audioThread.addPlayerThreadListener(this);
		}		
		
		_duration = input.getDuration();
		if (_duration != null) {
			if (input.isVideoAvailable()) {
				if (input.getVideoFrameDuration().timeValue > 0)
					_frameDuration = input.getVideoFrameDuration();
				else
					_frameDuration = FrameDuration.FPS_59_94;
			}
			else {
				_frameDuration = new Time(1, 48000);
			}

			// E.g. if a 10 s duration converts to 250 frames at 1/25 s, the scale runs 0 to 249
			// with a page increment of 25.
			int nFrames = (int) _duration.toFrameNumber(_frameDuration);
			_scale.setMaximum(nFrames - 1);
			_scale.setIncrement(1);
			_scale.setPageIncrement(nFrames / 10);
			
			// Dragging while playing pauses and sets _scrubbing, so the mouseUp listener below
			// resumes.
			_scale.addSelectionListener(new SelectionAdapter() {
				
				public void widgetSelected(SelectionEvent e) {
					if (!_timeKeeper.isPaused()) {
						_scrubbing = true;
						pause();
					}
					setFrameNumber(_scale.getSelection());
				}
			});
			_scale.addMouseListener(new MouseAdapter() {
				
				public void mouseUp(MouseEvent e) {
					if (_scrubbing) {
						_scrubbing = false;
						resume();
					}
				}
			});
			_scale.addKeyListener(new KeyAdapter() {
				
				private boolean keyScrubbing;

				// Only arrow keys may move the scale; all others are vetoed with doit = false.
				// keyScrubbing records that the arrow press came during playback; the selection
				// listener then does the pausing.
				public void keyPressed(KeyEvent e) {
					switch (e.keyCode) {
					case SWT.ARROW_UP :
					case SWT.ARROW_DOWN :
					case SWT.ARROW_LEFT :
					case SWT.ARROW_RIGHT :
						if (!_scrubbing && !_timeKeeper.isPaused()) {
							keyScrubbing = true;
						}
						break;
						
					default:
						e.doit = false;
						break;
					}
				}
				
				public void keyReleased(KeyEvent e) {
					// Resumes only when this key press started the scrub, not a mouse drag.
					if (_scrubbing && keyScrubbing) {
						_scrubbing = false;
						keyScrubbing = false;
						resume();
					}
				}
			});
			_scale.addFocusListener(new FocusAdapter() {
							
				// Ending the scrub on focus loss keeps the player from staying paused if the
				// release never reaches the scale.
				public void focusLost(FocusEvent e) {
					if (_scrubbing) {
						_scrubbing = false;
						resume();
					}
				}
			});
		}
		
		// Only composition items listen for project edits, which isSameProject relies on.
		if (_mediaItem instanceof CompositionItem)
			ProjectEventHub.getHub().addProjectListener(this);
		
		if (_videoCanvas != null)
			_videoCanvas.start();
		
		if (_audioThread != null)
			_audioThread.start();
	}
	
	/**
	 * Clamps to 0..max, e.g. -5 becomes 0, moves the scale and sets the clock. When playing, audio
	 * jumps to the new time. When paused, audio scrubs if enabled and paused video is redrawn with
	 * forceRender.
	 */
	private void setFrameNumber(int frameNumber) {
		if (_timeKeeper == null)
			return;
		if (_frameDuration == null)
			return;
		
		frameNumber = Math.max(0, Math.min(_scale.getMaximum(), frameNumber));
		_scale.setSelection(frameNumber);
		
		Time time = Time.fromFrameNumber(frameNumber, _frameDuration);
		_timeKeeper.setTime(time);
		
		if (_audioThread != null) {
			if (!_timeKeeper.isPaused()) {
				_audioThread.setTime(time);
			}
			else if (_audioScrubEnabled) {
				_audioThread.scrub(time);
			}
		}
		
		if (_videoCanvas != null) {
			if (_timeKeeper.isPaused())
				_videoCanvas.forceRender();
		}
	}

	/**
	 * Runs from the scheduled task, so the scale may already be disposed by then.
	 */
	private void updateScale() {
		if (_scale.isDisposed())
			return;
		if (_frameDuration == null)
			return;
		
		Time time = _timeKeeper.getTime();
		_scale.setSelection((int) time.toFrameNumber(_frameDuration));
	}

	/**
	 * Each rendered frame also drives linked players through a PlayerLinkEvent.
	 */
	public void threadRender(PlayerThreadEvent event) {
		_scaleUpdateTask.schedule();
		notifyPlayerTime(event.time);
	}

	/**
	 * The pause runs via asyncExec on the display thread because it changes widgets.
	 */
	public void threadEndOfDuration(PlayerThreadEvent event) {
		getDisplay().asyncExec(new Runnable() {
			
			public void run() {
				pause();
			}
		});
	}

	/**
	 * The clock resumes first, then audio is moved to the clock's time, so playback continues
	 * where the scale was left.
	 */
	private void resume() {
		_timeKeeper.resume(null);
		
		if (_audioThread != null) {
			_audioThread.setTime(_timeKeeper.getTime());
			_audioThread.play(true);
		}
		
		if (_videoCanvas != null) {
			_videoCanvas.play(true);
		}
		
		_playButton.setImage(IMG_PLAYER_PAUSE);
	}
	
	/**
	 * Workers stop before the clock. The time is then capped at duration minus one frame, e.g.
	 * 9.96 s for 10 s at 1/25 s, so a paused player shows a valid last frame. The button check
	 * covers an asynchronous pause arriving after disposal.
	 */
	private void pause() {
		if (_audioThread != null) {
			_audioThread.play(false);
		}
		
		if (_videoCanvas != null) {
			_videoCanvas.play(false);
		}
		
		_timeKeeper.pause();
		
		if (_duration != null) {
			Time maxTime = _duration.subtract(_frameDuration);
			if (_timeKeeper.getTime().after(maxTime)) {
				_timeKeeper.setTime(maxTime);
			}
		}
		
		if (_videoCanvas != null) {
			_videoCanvas.forceRender();
		}		
		
		if (!_playButton.isDisposed())
			_playButton.setImage(IMG_PLAYER_PLAY);
	}
	
	
	public boolean hasVideo() {
		if (_videoCanvas != null)
			return true;
		
		return false;
	}
	
	public boolean hasAudio() {
		if (_audioThread != null)
			return true;
		
		return false;
	}
	
	public Resolution getVideoResolution() {
		return (_videoCanvas != null) ? _videoCanvas.getResolution() : null;
	}
	
	public void setVideoResolution(Resolution resolution) {
		if (_videoCanvas != null)
			_videoCanvas.setResolution(resolution);
	}
	
	/**
	 * Returns 0 when there is no video.
	 */
	public double getVideoZoom() {
		return (_videoCanvas != null) ? _videoCanvas.getZoom() : 0;
	}
	
	public void setVideoZoom(double zoom) {
		if (_videoCanvas != null)
			_videoCanvas.setZoom(zoom);
	}
	
	public boolean isAudioMuted() {
		return (_audioThread != null) ? _audioThread.isMuted() : false;
	}
	
	public void setAudioMuted(boolean mute) {
		if (_audioThread != null)
			_audioThread.setMuted(mute);
	}
	
	public boolean isAudioScrubEnabled() {
		return _audioScrubEnabled;
	}
	
	public void setAudioScrubEnabled(boolean audioScrubEnabled) {
		_audioScrubEnabled = audioScrubEnabled;
	}
	
	public boolean isShowInfo() {
		return (_videoCanvas != null) ? _videoCanvas.isShowInfo() : false;
	}
	
	public void setShowInfo(boolean showInfo) {
		if (_videoCanvas != null)
			_videoCanvas.setShowInfo(showInfo);
	}
	
	/**
	 * Acts only on a change. Hiding while playing pauses; showing again redraws if a repaint is
	 * owed.
	 */
	public void setHidden(boolean hidden) {
		if (_hidden != hidden) {
			_hidden = hidden;
			if (hidden && !_timeKeeper.isPaused()) {
				pause();
			}
			else if (!hidden && _dirty) {
				_dirty = false;
				if (_videoCanvas != null)
					_videoCanvas.forceRender();
			}
		}
	}
	
	public void addPlayerLinkListener(PlayerLinkListener listener) {
		_playerLinkListeners.add(listener);
	}
	
	public void removePlayerLinkListener(PlayerLinkListener listener) {
		_playerLinkListeners.remove(listener);
	}
	
	private void notifyPlayerTime(Time time) {
		PlayerLinkEvent event = new PlayerLinkEvent(this, time);
		
		for (Object l : _playerLinkListeners.getListeners()) {
			((PlayerLinkListener) l).handlePlayerLinkEvent(event);
		}
	}

	/**
	 * While hidden, the event only moves the clock, marks a repaint owed and relays the time to
	 * this player's own listeners. When visible, scrubbing events pause playback and end-scrub
	 * events resume it, and a stray scrub flag is cleared with a warning. Audio scrubs only if the
	 * time actually changed.
	 */
	public void handlePlayerLinkEvent(PlayerLinkEvent event) {
		Time time = event.time;
		
		if (_hidden) {
			_timeKeeper.setTime(time);
			notifyPlayerTime(time);
			_dirty = true;
		}
		else {
			if (event.isScrubbing()) {
				if (!_timeKeeper.isPaused()) {
					_scrubbing = true;
					pause();
				}
			}
			else if (event.isEndScrubbing()) {
				if (_scrubbing) {
					_scrubbing = false;
					resume();
				}
			}
			else if (_scrubbing) {
				_logger.warn("event is neither scrubbing nor endScrubbing, but scrubbing flag of player is true.");
				_scrubbing = false;
			}
			
			Time oldTime = _timeKeeper.getTime();
			_timeKeeper.setTime(time);
			
			if (_audioThread != null) {
				if (!_timeKeeper.isPaused()) {
					_audioThread.setTime(time);
				}
				else if (_audioScrubEnabled && !time.equals(oldTime)) {
					_audioThread.scrub(time);
				}
			}
			
			if (_videoCanvas != null) {
				if (_timeKeeper.isPaused())
					_videoCanvas.forceRender();
			}
		}
	}

	@Override
	public void handleProjectEvent(ProjectEvent event) {
		// Edit events for the project holding this composition mark a repaint owed. A shadow
		// operation then redraws, but only while visible and paused.
		switch (event.type) {
		
		// project types
		case ITEM_UPDATE:
		case COMPOSITION_SETTINGS_CHANGE:
		case COMPOSITION_PROPERTY_CHANGE:
		case LAYER_PROPERTY_CHANGE:
		case LAYER_ITEM_CHANGE:
		case LAYERS_ADD:
		case LAYERS_REMOVE:
		case LAYERS_REORDER:
		case TEXT_ANIMATORS_ADD:
		case TEXT_ANIMATORS_REMOVE:
		case TA_SELECTORS_ADD:
		case TA_SELECTORS_REMOVE:
		case TA_PROPERTIES_ADD:
		case TA_PROPERTIES_REMOVE:
		case EFFECT_PROPERTY_CHANGE:
		case EFFECTS_ADD:
		case EFFECTS_REMOVE:
		case LAYER_EXPRESSION_CHANGE:
		case EFFECT_EXPRESSION_CHANGE:
		case LAYER_TIMES_CHANGE:
		case KEYFRAMES_CHANGE:
		case LAYER_SLIP_EDIT:
			if (isSameProject(event.getProjectManager().getProject()))
				_dirty = true;
			break;
			
		// shadow types
		case SHADOW_OPERATION_EXECUTION:
			if (isSameProject(event.getProjectManager().getShadow()))
				if (!_hidden && _dirty) {
					_dirty = false;
					if (_videoCanvas != null && _timeKeeper.isPaused())
						_videoCanvas.forceRender();
				}
			break;
		}
	}
	
	/**
	 * The cast holds because this listener is registered only for CompositionItem. The check
	 * matches by composition id in the given project.
	 */
	private boolean isSameProject(Project project) {
		String compId = ((CompositionItem) _mediaItem).getComposition().getId();
		
		if (project != null && project.getComposition(compId) != null)
			return true;
		
		return false;
	}
}
