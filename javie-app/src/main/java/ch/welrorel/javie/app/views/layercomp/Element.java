package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.project.ProjectManager;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Event;

/**
 * A row of the layer composition view's tree: column 0 is the name, column 1 the value.
 */
public abstract class Element {

	private static final Element[] NO_CHILDREN = {};

	public final Element parent;

	public final TreeViewer viewer;

	public Element(Element parent) {
		this(parent, parent.viewer);
	}

	protected Element(Element parent, TreeViewer viewer) {
		this.parent = parent;
		this.viewer = viewer;
	}

	public abstract String getColumnText(int columnIndex);

	public boolean hasChildren() {
		return false;
	}

	public Element[] getChildren() {
		return NO_CHILDREN;
	}

	/**
	 * The manager of the project the row belongs to (asked of the row's parent).
	 */
	public ProjectManager getProjectManager() {
		return parent.getProjectManager();
	}

	/**
	 * The view's current time, at which the values are shown and edited.
	 */
	public Time getCurrentTime() {
		return parent.getCurrentTime();
	}

	/**
	 * Draws the cell of column 1 (event of SWT.PaintItem), when the row draws it itself.
	 */
	public void paintValue(Event event) {
	}

	/**
	 * A press of mouse button 1 at x, y in the tree on the cell of column 1; true when the row
	 * took it.
	 */
	public boolean mouseDown(int x, int y) {
		return false;
	}

	/**
	 * A click on the cell of columnIndex 2 or more (toggles).
	 */
	public void columnClicked(int columnIndex) {
	}

	public boolean canEdit(int columnIndex) {
		return false;
	}

	public CellEditor getCellEditor(int columnIndex) {
		return null;
	}

	public Object getCellEditorValue(int columnIndex) {
		return null;
	}

	public void setCellEditorValue(int columnIndex, Object value) {
	}

}
