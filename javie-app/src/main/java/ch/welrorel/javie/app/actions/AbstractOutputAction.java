/*
 * Exports the composition shown in a layer composition view to a file, using an Output that a
 * subclass creates. run finds the window's project manager and builds a default file name from the
 * composition item's name plus the subclass extension. It then lets the user pick options through
 * a subclass wizard or, when there is none, a save dialog. Batch outputs are queued in BatchStore;
 * other outputs run on an encoded-then-decoded copy of the project under a cancellable progress
 * dialog. The folder last chosen is kept in a static field shared by all instances and offered as
 * the next default.
 */
package ch.welrorel.javie.app.actions;

import ch.welrorel.javie.app.BatchStore;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.app.views.LayerCompositionView;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.output.Output;
import ch.welrorel.javie.core.output.ProgressMonitor;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.core.services.ProjectEncoder;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

public abstract class AbstractOutputAction<T extends Output> extends Action {
  /**
   * Shared by every subclass and instance. It is seeded from the project file's folder on the
   * first run and replaced after each accepted choice, so it stays null while the project has no
   * file.
   */
  private static File defaultFolder;

  @Inject
  private Injector injector;
  @Inject
  private ProjectEncoder encoder;
  @Inject
  private ProjectDecoder decoder;
  private final LayerCompositionView view;

  public AbstractOutputAction(String text, LayerCompositionView view) {
    super(text);
    // Members are injected before run can be called, so injector, encoder and decoder are ready by
    // the time an export starts.
    InjectorHolder.getInjector().injectMembers(this);
    this.view = view;
  }

  protected IWorkbenchWindow getWindow() {
    return view.getSite().getWorkbenchWindow();
  }

  protected Composition getComposition() {
    return view.getCompositionItem().getComposition();
  }

  @Override
  public void run() {
    ProjectManager pm = ProjectManager.forWorkbenchWindow(getWindow());
    if (pm == null) {
      return;
    }
    if (defaultFolder == null) {
      File file = pm.getFile();
      if (file != null) {
        defaultFolder = file.getParentFile();
      }
    }
    CompositionItem compItem = view.getCompositionItem();
    String fileName = compItem.getName();
    String defaultExtension = getDefaultExtension();
    // For a name "comp1", both "mov" and ".mov" give "comp1.mov"; a null or empty extension leaves
    // the name bare.
    if (defaultExtension != null && defaultExtension.length() > 0) {
      if (defaultExtension.startsWith(".")) {
        fileName += defaultExtension;
      } else {
        fileName += "." + defaultExtension;
      }
    }

    T output = createOutput(injector);
    // The file is preset so a wizard can offer it. With a null folder, File(null, name) is just
    // the bare name.
    output.setFile(new File(defaultFolder, fileName));

    // オプション用のWizardがあるかどうか
    Wizard wizard = createWizard(output);
    if (wizard != null) {
      // Wizardがあった場合、WizardDialogを表示する。
      WizardDialog dialog = new WizardDialog(getWindow().getShell(), wizard);
      if (dialog.open() != IDialogConstants.OK_ID) {
        return;
      }
    } else {
      FileDialog dialog = createFileDialog(defaultFolder, fileName);
      String path = dialog.open();
      if (path == null) {
        return;
      }
      output.setFile(new File(path));
    }

    // On the wizard path this is whatever file the wizard left on the output.
    defaultFolder = output.getFile().getParentFile();

    // Batch outputs are only queued under the composition item id here; nothing is rendered yet.
    if (output.isBatch()) {
      BatchStore.addBatch(pm, compItem.getId(), output);
    } else {
      doOutput(pm.getProject(), compItem.getId(), output);
    }
  }

  private void doOutput(Project project, String compItemId, final T output) {
    Project copy = null;
    try {
      // Round-tripping through the encoder and decoder builds a separate Project to render from.
      // afterDecode runs before the copy is used.
      copy = decoder.decodeElement(encoder.encodeElement(project),
        Project.class);
      copy.afterDecode();

      // The item is looked up by id in the copy because objects from the original project do not
      // belong to it.
      CompositionItem compItem = (CompositionItem) copy.getItem(compItemId);
      output.setComposition(compItem.getComposition());

      ProgressMonitorDialog dialog = new ProgressMonitorDialog(getWindow()
        .getShell());
      dialog.create();
      dialog.getShell().setText("書き出し");
      // The first argument forks the work onto another thread, and the second enables the dialog's
      // cancel button.
      dialog.run(true, true, new IRunnableWithProgress() {
        @Override
        public void run(IProgressMonitor monitor)
          throws InvocationTargetException, InterruptedException {
          output.doOutput(createProgressMonitor(monitor));
          // Cancellation is signalled by throwing InterruptedException, which the catch below
          // swallows.
          if (monitor.isCanceled()) {
            throw new InterruptedException();
          }
        }
      });
    } catch (ProjectDecodeException e) {
      // プロジェクトを正常にDecodeできなかったときは、内部エラーとする
      throw new JavieRuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new JavieRuntimeException(e);
    } catch (InterruptedException e) {
      // ユーザーによって中断させられた。今のところ何もしない。
    } finally {
      // Items of the copy are disposed whether the output finished, failed or was cancelled.
      if (copy != null) {
        for (Item i : copy.getItems()) {
          i.dispose();
        }
      }
    }
  }

  private ProgressMonitor createProgressMonitor(
    final IProgressMonitor monitor) {
    // Adapts the core progress callbacks to the Eclipse monitor. It remembers the last work value
    // because IProgressMonitor.worked takes increments rather than totals.
    return new ProgressMonitor() {
      private int totalWork;
      private int currentWork;

      @Override
      public void beginTask(int totalWork) {
        monitor.beginTask(String.format("書き出し: %s", view.getCompositionItem()
          .getName()), totalWork);
        this.totalWork = totalWork;
      }

      @Override
      public void currentWork(int currentWork) {
        // Reports of 10 then 25 give worked(10) then worked(15). A value not above the last one is
        // ignored.
        if (currentWork > this.currentWork) {
          monitor.worked(currentWork - this.currentWork);
          monitor.subTask(getSubTaskText(currentWork, totalWork));
          this.currentWork = currentWork;
        }
      }

      @Override
      public void done() {
        monitor.done();
      }

      @Override
      public boolean isCanceled() {
        return monitor.isCanceled();
      }

    };
  }

  protected abstract String getDefaultExtension();

  protected abstract T createOutput(Injector injector);

  protected Wizard createWizard(T output) {
    return null;
  }

  protected FileDialog createFileDialog(File folder, String fileName) {
    String[] filterNames = new String[] { "すべてのファイル" };
    String[] filterExtensions = new String[] { "*" };
    String platform = SWT.getPlatform();
    // On these platforms "*.*" is the pattern that matches all files.
    if (platform.equals("win32") || platform.equals("wpf")) {
      filterExtensions[filterExtensions.length - 1] = "*.*";
    }
    FileDialog dialog = new FileDialog(getWindow().getShell(), SWT.SAVE);
    dialog.setFilterNames(filterNames);
    dialog.setFilterExtensions(filterExtensions);
    dialog.setFilterPath(folder != null ? folder.getAbsolutePath() : null);
    dialog.setFileName(fileName);
    dialog.setOverwrite(true);

    return dialog;
  }

  protected String getSubTaskText(int currentWork, int totalWork) {
    // For example, 25 of 200 gives "12.5%".
    return String.format("%.1f%%", 100.0 * currentWork / totalWork);
  }
}
