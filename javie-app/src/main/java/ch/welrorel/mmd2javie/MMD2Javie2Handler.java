package ch.welrorel.mmd2javie;

import ch.welrorel.javie.app.project.ProjectManager;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * ファイル > MMDカメラの読み込み...: reads the camera records of a VMD file and opens the wizard
 * that makes a composition of them or adds them to one. A file without camera data stops after
 * the read (readFile logs why).
 */
public class MMD2Javie2Handler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        Shell shell = window.getShell();

        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setFilterNames(new String[] { "VMDファイル (*.vmd)", "すべてのファイル (*.*)" });
        dialog.setFilterExtensions(new String[] { "*.vmd", "*.*" });
        String path = dialog.open();
        if (path == null) {
            return null;
        }

        MMD2Javie2 m2j2 = new MMD2Javie2();
        if (m2j2.readFile(new File(path), new ProgressMonitorDialog(shell))) {
            WizardDialog wd = new WizardDialog(shell,
                    new MMD2Javie2Wizard(m2j2, ProjectManager.forWorkbenchWindow(window)));
            wd.create();
            // the page measures about 50 px taller once it is shown than when the dialog took its
            // size: grow the dialog to the size it asks for now
            Shell ws = wd.getShell();
            Point size = ws.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            ws.setSize(Math.max(size.x, ws.getSize().x), Math.max(size.y, ws.getSize().y));
            wd.open();
        }
        return null;
    }

}
