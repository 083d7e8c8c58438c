/*
 * A view of one layer composition, opened per composition item, with a time label and scale above
 * a tree of layer elements. The elements supply the column texts, paint and edit the value column,
 * and read the view's current time through a supplier. Time moves from the scale to the linked
 * media players, and back from them through player link events. Each move ends in setCurrentTime
 * and a coalesced asynchronous refresh. Project events refresh, rename or close the view, and
 * toolbar actions turn the selection into a LayersOrEffectsOperation posted to the manager.
 */
package ch.welrorel.javie.app.views;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.actions.AVIOutputAction;
import ch.welrorel.javie.app.actions.ImageSequenceOutputAction;
import ch.welrorel.javie.app.actions.MMDCameraOutputAction;
import ch.welrorel.javie.app.actions.QTMovieOutputAction;
import ch.welrorel.javie.app.player.MediaPlayer;
import ch.welrorel.javie.app.player.PlayerLinkEvent;
import ch.welrorel.javie.app.player.PlayerLinkListener;
import ch.welrorel.javie.app.project.LayersOrEffectsOperation;
import ch.welrorel.javie.app.project.ProjectEvent;
import ch.welrorel.javie.app.project.ProjectListener;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.app.views.layercomp.Element;
import ch.welrorel.javie.app.views.layercomp.LayerElement;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.TimeCode;
import ch.welrorel.javie.core.Util;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.part.ViewPart;

/**
 * The layers of a composition (secondary id: its item's id) with their properties at the view's
 * current time, which a time scale moves and which follows the linked player. The toolbar holds
 * remove, duplicate and split; actions of the composition (outputs) go to the view menu:
 * getViewSite().getActionBars().getMenuManager().add(action) in configureActionBars.
 */
public class LayerCompositionView extends ViewPart implements ProjectListener, PlayerLinkListener {

	public static final String ID = ProjectView.LAYER_COMPOSITION_VIEW_ID;

	/**
	 * Parallel to WIDTHS. Index 1 is the value column, which the elements paint and edit; clicks
	 * on indexes 2 and 3 go to columnClicked.
	 */
	private static final String[] COLUMNS = { "名前", "値", "キー", "式" };

	private static final int[] WIDTHS = { 200, 280, 40, 50 };

	private ProjectManager _projectManager;

	private CompositionItem _compositionItem;

	/**
	 * Its input is the view itself; the content provider ignores the input and reads the
	 * composition.
	 */
	TreeViewer _treeViewer;

	private Display _display;

	private Scale _timeScale;

	private Label _timeLabel;

	/**
	 * Starts at zero. The elements read it through the supplier on each use, so changing the field
	 * is enough.
	 */
	private Time _currentTime = new Time(0, 1);

	/**
	 * Keeps one element per layer across refreshes so the viewer gets the same element objects
	 * back. Layers are matched by identity, not equals.
	 */
	private final Map<Layer, LayerElement> _layerElements = new IdentityHashMap<Layer, LayerElement>();

	private final List<MediaPlayer> _players = Util.newList();

	/**
	 * True between a mouse down and the mouse up on the scale.
	 */
	private boolean _scrubbing;

	/**
	 * Set while a refresh is queued, so a burst of changes leads to one refresh.
	 */
	private boolean _refreshPending;

	/**
	 * Set when a refresh only redrew the tree because a cell editor was open; the full refresh
	 * follows when the editor closes.
	 */
	private boolean _refreshAfterEditing;

	@Override
	public void createPartControl(Composite parent) {
		_projectManager = ProjectManager.forWorkbenchWindow(getSite().getWorkbenchWindow());
		// The secondary id is the item's id, and the cast expects it to name a composition item.
		_compositionItem = (CompositionItem) _projectManager.getProject().getItem(getViewSite().getSecondaryId());
		setPartName(_compositionItem.getName());

		_display = parent.getDisplay();
		// Two columns: the label and the scale share the first row, and the tree spans both below.
		parent.setLayout(new GridLayout(2, false));
		_timeLabel = new Label(parent, SWT.NONE);
		_timeScale = new Scale(parent, SWT.HORIZONTAL);
		_timeScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Marks the drag so that Selection events until the mouse up reach the players as
		// scrubbing.
		_timeScale.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				_scrubbing = true;
			}
		});
		_timeScale.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				moveTime(_scrubbing, false);
			}
		});
		_timeScale.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event e) {
				_scrubbing = false;
				// The final move sends endScrubbing to the players without setting the time again.
				moveTime(false, true);
			}
		});

		_treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		Tree tree = _treeViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		for (int i = 0; i < COLUMNS.length; ++i) {
			TreeViewerColumn column = new TreeViewerColumn(_treeViewer, SWT.NONE);
			column.getColumn().setText(COLUMNS[i]);
			column.getColumn().setWidth(WIDTHS[i]);
			if (i == 1)
				column.setEditingSupport(new ValueEditingSupport());
		}
		_treeViewer.setContentProvider(new ContentProvider());
		_treeViewer.setLabelProvider(new ElementLabelProvider());
		// Only programmatic activation opens an editor, so clicks and keys open none by
		// themselves.
		TreeViewerEditor.create(_treeViewer, new ColumnViewerEditorActivationStrategy(_treeViewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
			}
		}, ColumnViewerEditor.DEFAULT);
		_treeViewer.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {
			public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {
			}

			public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {
			}

			public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
			}

			public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
				// Runs the refresh that was held back while the editor was open.
				if (_refreshAfterEditing)
					scheduleRefresh();
			}
		});
		tree.addListener(SWT.PaintItem, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Column 1 is drawn by the element itself.
				if (e.index == 1)
					((Element) e.item.getData()).paintValue(e);
			}
		});
		tree.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				treeMouseDown(e);
			}
		});
		_treeViewer.setInput(this);

		// Runs after the tree exists, because setCurrentTime writes the label and schedules a tree
		// refresh.
		updateTimeScale();
		configureActionBars();
		// Added after the controls exist, since events refresh the tree.
		_projectManager.addProjectListener(this);

		// Links a player view already open for the same item; connectToPlayer covers the player
		// view opening later.
		IViewReference player = getSite().getPage().findViewReference(MediaPlayerView.ID, getViewSite().getSecondaryId());
		if (player != null && player.getView(false) instanceof MediaPlayerView)
			link(((MediaPlayerView) player.getView(false)).getMediaPlayer());
	}

	private void configureActionBars() {
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new RemoveLayersOrEffectsAction(this, "削除"));
		tbm.add(new DuplicateLayersOrEffectsAction(this, "複製"));
		tbm.add(new SplitLayersAction(this, "分割"));
		IMenuManager mm = getViewSite().getActionBars().getMenuManager();
		mm.add(new AVIOutputAction(this));
		mm.add(new QTMovieOutputAction(this));
		mm.add(new ImageSequenceOutputAction(this));
		mm.add(new MMDCameraOutputAction(this));
		getViewSite().getActionBars().updateActionBars();
	}

	@Override
	public void dispose() {
		// Null when createPartControl never ran.
		if (_projectManager != null)
			_projectManager.removeProjectListener(this);
		for (MediaPlayer player : _players) {
			if (!player.isDisposed())
				player.removePlayerLinkListener(this);
		}
		super.dispose();
	}

	@Override
	public void setFocus() {
		_treeViewer.getControl().setFocus();
	}

	public CompositionItem getCompositionItem() {
		return _compositionItem;
	}

	private LayerComposition getComposition() {
		return (LayerComposition) _compositionItem.getComposition();
	}

	/* the tree */

	private void treeMouseDown(Event e) {
		Tree tree = _treeViewer.getTree();
		// Only a left click on a row counts.
		TreeItem item = tree.getItem(new Point(e.x, e.y));
		if (e.button != 1 || item == null)
			return;
		// Column 0 is ignored. Column 1 passes the click point to the element, and the others pass
		// their column index.
		for (int i = 1; i < COLUMNS.length; ++i) {
			if (item.getBounds(i).contains(e.x, e.y)) {
				Element element = (Element) item.getData();
				if (i == 1)
					element.mouseDown(e.x, e.y);
				else
					element.columnClicked(i);
			}
		}
	}

	/**
	 * Coalesces calls into one queued runnable on the UI thread.
	 */
	private void scheduleRefresh() {
		if (_refreshPending)
			return;
		_refreshPending = true;
		_display.asyncExec(new Runnable() {
			@Override
			public void run() {
				_refreshPending = false;
				// The view may have closed before the runnable ran.
				if (_treeViewer.getTree().isDisposed())
					return;
				// refreshing would cancel the editing
				_refreshAfterEditing = _treeViewer.isCellEditorActive();
				// A refresh would cancel the open editor, so only a redraw happens now and the
				// refresh waits for afterEditorDeactivated.
				if (_refreshAfterEditing)
					_treeViewer.getTree().redraw();
				else
					_treeViewer.refresh();
			}
		});
	}

	private class ContentProvider implements ITreeContentProvider {
		public Object[] getElements(Object input) {
			// Working from a copy lets elements of layers still present be reused while those of
			// removed layers drop out; the map is rebuilt in the composition's layer order.
			Map<Layer, LayerElement> old = new IdentityHashMap<Layer, LayerElement>(_layerElements);
			List<LayerElement> elements = Util.newList();
			_layerElements.clear();
			for (Layer layer : getComposition().getLayers()) {
				LayerElement element = old.get(layer);
				if (element == null)
					element = new LayerElement(_treeViewer, _projectManager, new Supplier<Time>() {
						@Override
						public Time get() {
							return _currentTime;
						}
					}, layer);
				_layerElements.put(layer, element);
				elements.add(element);
			}
			return elements.toArray();
		}

		public Object[] getChildren(Object element) {
			return ((Element) element).getChildren();
		}

		public Object getParent(Object element) {
			return ((Element) element).parent;
		}

		public boolean hasChildren(Object element) {
			return ((Element) element).hasChildren();
		}
	}

	private static class ElementLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			return ((Element) element).getColumnText(columnIndex);
		}
	}

	private class ValueEditingSupport extends EditingSupport {
		ValueEditingSupport() {
			super(_treeViewer);
		}

		protected boolean canEdit(Object element) {
			return ((Element) element).canEdit(1);
		}

		protected CellEditor getCellEditor(Object element) {
			return ((Element) element).getCellEditor(1);
		}

		protected Object getValue(Object element) {
			return ((Element) element).getCellEditorValue(1);
		}

		protected void setValue(Object element, Object value) {
			((Element) element).setCellEditorValue(1, value);
		}
	}

	/* time */

	private void updateTimeScale() {
		LayerComposition comp = getComposition();
		// Frames run from 0 to the duration in frames minus one, so a 300-frame duration gives a
		// maximum of 299. The maximum is at least 1, even for a one-frame composition.
		_timeScale.setMaximum(Math.max(1, (int) comp.getDuration().toFrameNumber(comp.getFrameDuration()) - 1));
		_timeScale.setPageIncrement(10);
		// Reapplies the current time so the scale and label match the new frame duration.
		setCurrentTime(_currentTime);
	}

	private void setCurrentTime(Time time) {
		LayerComposition comp = getComposition();
		_currentTime = time;
		_timeScale.setSelection((int) time.toFrameNumber(comp.getFrameDuration()));
		_timeLabel.setText(TimeCode.toTimeCode(time, comp.getFrameDuration()));
		// Lays the parent out again because the label's text width may have changed.
		_timeLabel.getParent().layout();
		scheduleRefresh();
	}

	/**
	 * The time scale moved (scrubbing: by the mouse; endScrubbing: the mouse released it).
	 */
	private void moveTime(boolean scrubbing, boolean endScrubbing) {
		// The scale's selection is a frame number.
		Time time = Time.fromFrameNumber(_timeScale.getSelection(), getComposition().getFrameDuration());
		// At mouse up the Selection events have already set the time; only the players still need
		// the end of the drag.
		if (!endScrubbing)
			setCurrentTime(time);
		for (MediaPlayer player : _players)
			player.handlePlayerLinkEvent(new PlayerLinkEvent(this, time, scrubbing, endScrubbing));
	}

	/**
	 * Links the layer composition view of the player's composition (if it is open) to the player.
	 */
	public static void connectToPlayer(MediaPlayerView playerView) {
		// The layer composition view has the player's item id as its secondary id.
		IViewReference ref = playerView.getSite().getPage().findViewReference(ID, playerView.getItemId());
		if (ref != null && ref.getView(false) instanceof LayerCompositionView)
			((LayerCompositionView) ref.getView(false)).link(playerView.getMediaPlayer());
	}

	private void link(final MediaPlayer player) {
		// Linking the same player twice does nothing.
		if (_players.contains(player))
			return;
		_players.add(player);
		player.addPlayerLinkListener(this);
		// Drops the player once it is disposed, so later time moves no longer reach it.
		player.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				_players.remove(player);
			}
		});
		// Moves the newly linked player to the view's current time.
		player.handlePlayerLinkEvent(new PlayerLinkEvent(this, _currentTime));
	}

	/* PlayerLinkListener (called on the player's threads) */

	public void handlePlayerLinkEvent(final PlayerLinkEvent event) {
		// Called on player threads, so the work moves to the UI thread.
		_display.asyncExec(new Runnable() {
			@Override
			public void run() {
				// An event at the time already shown does nothing.
				if (!_timeScale.isDisposed() && !event.time.equals(_currentTime))
					setCurrentTime(event.time);
			}
		});
	}

	/* ProjectListener */

	public void handleProjectEvent(ProjectEvent event) {
		switch (event.type) {
		case PROJECT_INITIALIZE:
		case ITEMS_REMOVE:
			// After a new project or an item removal, the view closes when its item is no longer
			// this project's instance.
			if (_projectManager.getProject().getItem(_compositionItem.getId()) != _compositionItem)
				_display.asyncExec(new Runnable() {
					@Override
					public void run() {
						getSite().getPage().hideView(LayerCompositionView.this);
					}
				});
			break;
		case ITEM_NAME_CHANGE:
			if (ProjectEvent.getItem(event) == _compositionItem)
				setPartName(_compositionItem.getName());
			break;
		case COMPOSITION_SETTINGS_CHANGE:
			// New settings can change the duration or frame duration, so the scale is rebuilt.
			if (event.composition == getComposition())
				updateTimeScale();
			break;
		default:
			// Any other event about this composition refreshes the tree; events about other
			// compositions are ignored.
			if (event.composition == getComposition())
				scheduleRefresh();
			break;
		}
	}

	/* layers and effects */

	private List<Object> selectedLayersOrEffects() {
		List<Object> list = Util.newList();
		// Elements other than layer and effect rows become null, which the checks below reject.
		for (Object element : _treeViewer.getStructuredSelection().toList())
			list.add((element instanceof LayerElement) ? ((LayerElement) element).layer
					: (element instanceof LayerElement.EffectElement) ? ((LayerElement.EffectElement) element).effect : null);
		return list;
	}

	/**
	 * True when layers only or effects only are selected.
	 */
	boolean canRmDupSelectedLayersOrEffects() {
		List<Object> selected = selectedLayersOrEffects();
		if (selected.isEmpty() || selected.contains(null))
			return false;
		for (Object o : selected) {
			// Every element must be of the same kind as the first; a layer together with an effect
			// gives false.
			if ((o instanceof Layer) != (selected.get(0) instanceof Layer))
				return false;
		}
		return true;
	}

	void removeSelectedLayersOrEffects() {
		if (canRmDupSelectedLayersOrEffects())
			_projectManager.postOperation(LayersOrEffectsOperation.remove(_projectManager, getComposition(), selectedLayersOrEffects()));
	}

	void duplicateSelectedLayersOrEffects() {
		if (canRmDupSelectedLayersOrEffects())
			_projectManager.postOperation(LayersOrEffectsOperation.duplicate(_projectManager, getComposition(), selectedLayersOrEffects()));
	}

	/**
	 * True when layers only are selected and the current time is inside each of them.
	 */
	boolean canSplitSelectedLayers() {
		List<Object> selected = selectedLayersOrEffects();
		for (Object o : selected) {
			if (!(o instanceof Layer) || !LayersOrEffectsOperation.canSplit((Layer) o, _currentTime))
				return false;
		}
		// An empty selection passes the loop, and this check turns it into false.
		return !selected.isEmpty();
	}

	@SuppressWarnings("unchecked")
	void splitSelectedLayers() {
		if (canSplitSelectedLayers())
			_projectManager.postOperation(LayersOrEffectsOperation.split(_projectManager, getComposition(),
					(List<Layer>) (List<?>) selectedLayersOrEffects(), _currentTime));
	}

}
