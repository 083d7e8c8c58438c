/*
 * Workbench view that plays one MediaItem, found by the view's secondary id in the shadow of its
 * window's ProjectManager. createPartControl looks up the item, builds the MediaPlayer and its
 * toolbar actions, and registers this view with the shared ProjectEventHub and with the page's
 * part listeners. dispose removes both of these registrations. Project events from this window
 * rename the view when its item is renamed. Part events close the player, or hide and show it, as
 * this view is closed, hidden or made visible. For composition items, the view is also handed to
 * LayerCompositionView.connectToPlayer.
 */
package ch.welrorel.javie.app.views;

import ch.welrorel.javie.app.player.MediaPlayer;
import ch.welrorel.javie.app.player.PlayerInfoAction;
import ch.welrorel.javie.app.player.PlayerMuteAction;
import ch.welrorel.javie.app.player.PlayerPinAction;
import ch.welrorel.javie.app.player.PlayerResolutionAction;
import ch.welrorel.javie.app.player.PlayerZoomAction;
import ch.welrorel.javie.app.project.ProjectEvent;
import ch.welrorel.javie.app.project.ProjectEventHub;
import ch.welrorel.javie.app.project.ProjectListener;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.MediaItem;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

public class MediaPlayerView extends ViewPart implements ProjectListener, IPartListener2 {

	/**
	 * Primary view id; each open player view pairs it with a secondary id that holds its item's
	 * id.
	 */
	public static final String ID = "ch.welrorel.javie.app.views.mediaPlayerView"; //$NON-NLS-1$

	private MediaItem _mediaItem;
	private MediaPlayer _mediaPlayer;

	private PlayerZoomAction _zoomAction;
	private PlayerResolutionAction _resolutionAction;
	private PlayerMuteAction _muteAction;
	private PlayerInfoAction _infoAction;
	private PlayerPinAction _pinAction;

	/* ViewPart */

	@Override
	public void createPartControl(Composite parent) {
		ProjectManager pm = ProjectManager.forWorkbenchWindow(getSite().getWorkbenchWindow());
		// Fails with IllegalStateException when the manager or the item is missing, so the view is
		// never built without an item.
		if (pm == null)
			throw new IllegalStateException("No ProjectManager exists for this window.");
		// The cast requires the id to name a MediaItem.
		_mediaItem = (MediaItem) pm.getShadow().getItem(getItemId());
		if (_mediaItem == null)
			throw new IllegalStateException("no such MediaItem found: " + getItemId());
		setPartName(_mediaItem.getName());

		_mediaPlayer = new MediaPlayer(parent, SWT.NONE);
		_mediaPlayer.setMediaItem(_mediaItem);

		// The actions wrap _mediaPlayer, so it must be created before this call.
		configureActionBars();
		if (_mediaItem instanceof CompositionItem)
			LayerCompositionView.connectToPlayer(this);
		ProjectEventHub.getHub().addProjectListener(this);
		getSite().getPage().addPartListener(this);
		// a view opened into a new stack is visible before the listener is added
		_mediaPlayer.setHidden(!getSite().getPage().isPartVisible(this));
	}

	private void configureActionBars() {
		IActionBars actionBars = getViewSite().getActionBars();
		IToolBarManager tbm = actionBars.getToolBarManager();
		_zoomAction = new PlayerZoomAction(_mediaPlayer);
		tbm.add(_zoomAction);
		_resolutionAction = new PlayerResolutionAction(_mediaPlayer);
		tbm.add(_resolutionAction);
		_muteAction = new PlayerMuteAction(_mediaPlayer);
		tbm.add(_muteAction);
		tbm.add(new Separator());
		_infoAction = new PlayerInfoAction(_mediaPlayer);
		tbm.add(_infoAction);
		_pinAction = new PlayerPinAction();
		tbm.add(_pinAction);
		actionBars.updateActionBars();
	}

	@Override
	public void dispose() {
		// Undoes the registrations made in createPartControl, so the page and the hub stop calling
		// a disposed view.
		getSite().getPage().removePartListener(this);
		ProjectEventHub.getHub().removeProjectListener(this);
		super.dispose();
	}

	@Override
	public void setFocus() {
		_mediaPlayer.setFocus();
	}

	/* MediaPlayerView */

	String getItemId() {
		// This secondary id is the item id that createPartControl looks up.
		return getViewSite().getSecondaryId();
	}

	MediaPlayer getMediaPlayer() {
		return _mediaPlayer;
	}

	public boolean isPinned() {
		// The pin state is only the checked flag of the toggle action, so this is valid only after
		// configureActionBars has run.
		return _pinAction.isChecked();
	}

	/* ProjectListener */

	public void handleProjectEvent(ProjectEvent event) {
		ProjectManager pm = event.getProjectManager();
		// The hub is shared across windows, so events from other windows' managers are skipped.
		if (pm.getWorkbenchWindow() != getSite().getWorkbenchWindow())
			return;
		switch (event.type) {
		case ITEM_NAME_CHANGE: {
			Item item = ProjectEvent.getItem(event);
			// Matched by id, not by object identity.
			if (item.getId().equals(_mediaItem.getId()))
				setPartName(item.getName());
			break;
		}
		default:
			break;
		}
	}

	/* IPartListener2 */

	public void partOpened(IWorkbenchPartReference partRef) {
	}

	public void partClosed(IWorkbenchPartReference partRef) {
		// The page reports on every part it holds, so each handler acts only when the reference
		// resolves to this view.
		if (partRef.getPart(false) == this)
			_mediaPlayer.close();
	}

	public void partVisible(IWorkbenchPartReference partRef) {
		if (partRef.getPart(false) == this)
			_mediaPlayer.setHidden(false);
	}

	public void partHidden(IWorkbenchPartReference partRef) {
		if (partRef.getPart(false) == this)
			_mediaPlayer.setHidden(true);
	}

	public void partActivated(IWorkbenchPartReference partRef) {
	}

	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {
	}

}
