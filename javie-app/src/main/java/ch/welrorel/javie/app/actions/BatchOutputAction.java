/*
 * Menu action that opens the batch output dialog, registered under the batch output command id.
 */
package ch.welrorel.javie.app.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class BatchOutputAction extends Action {
  public BatchOutputAction() {
    super("バッチ出力...");
    setId("ch.welrorel.javie.app.commands.batchOutput");
    setActionDefinitionId("ch.welrorel.javie.app.commands.batchOutput");
  }

  @Override
  public void run() {
    // The dialog is parented to whichever workbench window is active when the action runs.
    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
      .getShell();
    BatchOutputDialog dialog = new BatchOutputDialog(shell);
    dialog.open();
  }
}
