/*
 * A drop-down action that maps parallel arrays of labels and values onto a player setting, read
 * through a getter and written through a setter. Each getMenu call rebuilds the menu with one
 * radio item per value, checked where the value equals the current one. Choosing an item calls the
 * setter and sets the action's text to that item's label. Clicking the tool button itself opens
 * the same menu just below it.
 */
package ch.welrorel.javie.app.player;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A toolbar drop-down of a player setting: its text is the label of the current value, and the
 * button as well as its arrow open the menu of choices.
 */
abstract class PlayerMenuAction<T> extends Action implements IMenuCreator {

	private final String[] _labels;
	private final T[] _values;
	private final Supplier<T> _getter;
	private final Consumer<T> _setter;
	private Menu _menu;

	/**
	 * labels and values must have equal length and matching order; a null value can stand for a
	 * choice because matching uses Objects.equals.
	 */
	PlayerMenuAction(String toolTip, String[] labels, T[] values, Supplier<T> getter, Consumer<T> setter) {
		super(null, AS_DROP_DOWN_MENU);
		_labels = labels;
		_values = values;
		_getter = getter;
		_setter = setter;
		setToolTipText(toolTip);
		setMenuCreator(this);
		updateText();
	}

	/**
	 * If the current value matches no entry, the text stays as it was.
	 */
	private void updateText() {
		T current = _getter.get();
		for (int i = 0; i < _values.length; i++)
			if (Objects.equals(_values[i], current))
				setText(_labels[i]);
	}

	@Override
	public void runWithEvent(Event event) {
		if (event.widget instanceof ToolItem) {
			ToolItem item = (ToolItem) event.widget;
			Rectangle b = item.getBounds();
			Menu menu = getMenu(item.getParent());
			// The menu is placed at the button's bottom-left corner, converted to display
			// coordinates.
			menu.setLocation(item.getParent().toDisplay(b.x, b.y + b.height));
			menu.setVisible(true);
		}
	}

	public Menu getMenu(Control parent) {
		// Disposing the previous menu first keeps at most one menu alive per action.
		dispose();
		_menu = new Menu(parent);
		T current = _getter.get();
		for (int i = 0; i < _values.length; i++) {
			final MenuItem mi = new MenuItem(_menu, SWT.RADIO);
			mi.setText(_labels[i]);
			mi.setSelection(Objects.equals(_values[i], current));
			final T value = _values[i];
			mi.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					// SWT fires Selection on a radio item both when it is unchecked and when it is
					// checked, so only the newly checked item applies its value.
					if (mi.getSelection()) {
						_setter.accept(value);
						updateText();
					}
				}
			});
		}
		return _menu;
	}

	public Menu getMenu(Menu parent) {
		// No submenu form is offered.
		return null;
	}

	public void dispose() {
		if (_menu != null) {
			_menu.dispose();
			_menu = null;
		}
	}
}
