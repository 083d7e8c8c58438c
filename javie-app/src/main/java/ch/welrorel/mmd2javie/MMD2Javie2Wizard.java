/*
 * Runs a single-page wizard that gathers camera import settings and then builds the camera from
 * already loaded data. Finishing first builds the camera in a temporary project, running on the
 * wizard container with progress and cancellation. The result is then moved into the open project
 * by posted operations. With a target composition chosen, each of the three layers is copied into
 * it. With none, the temporary composition is added as a new item under the project view's
 * insertion point. The temporary project's items are disposed when finishing ends, whether it
 * worked or not.
 */
package ch.welrorel.mmd2javie;

import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.app.UIUtil;
import ch.welrorel.javie.app.project.AbstractNewLayerOperation;
import ch.welrorel.javie.app.project.NewLayerCompositionOperation;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.app.project.ProjectOperationCollection;
import ch.welrorel.javie.app.views.ProjectView;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.Folder;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ProjectEncoder;

import com.google.inject.Inject;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;

class MMD2Javie2Wizard extends Wizard {

    /**
     * m2j2 must already hold read camera data, because finishing calls createCamera, which throws
     * without it.
     */
    private final MMD2Javie2 m2j2;
    private final ProjectManager pm;

    private MMD2Javie2WizardPage page;

    @Inject
    private ProjectElementFactory elementFactory;
    @Inject
    private ProjectEncoder encoder;
    @Inject
    private ProjectDecoder decoder;

    MMD2Javie2Wizard(MMD2Javie2 m2j2, ProjectManager pm) {
        this.m2j2 = m2j2;
        this.pm = pm;
        InjectorHolder.getInjector().injectMembers(this);
        setWindowTitle("MMDカメラの読み込み");
    }

    @Override
    public void addPages() {
        this.page = new MMD2Javie2WizardPage(m2j2, pm);
        addPage(page);
    }

    @Override
    public boolean performFinish() {

        // All settings are read before the runnable runs on another thread.
        final Time frameDuration = page.getFrameDuration();
        final double scale = page.getScale();
        final Vec3d offset = page.getOffset();
        final Size2i compSize = page.getCompositionSize();
        final LayerComposition comp = page.getComposition();
        final String newCompName = page.getNewCompositionName();

        Project tmpPrj = elementFactory.newProject();
        try {
            IRunnableWithProgress runnable = new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {

                    m2j2.createCamera(frameDuration, scale, offset, compSize,
                            tmpPrj, elementFactory, monitor);
                }
            };
            try {
                // The camera is built on a forked, cancellable thread, and the container shows its
                // progress.
                getContainer().run(true, true, runnable);
            } catch (InterruptedException ex) {
                // Cancelling returns false, which leaves the wizard open.
                return false;
            } catch (InvocationTargetException ex) {
                // The wrapped cause's message is shown when there is one, otherwise the wrapper's
                // own.
                ex.printStackTrace();
                MessageDialog.openError(getShell(), "エラー",
                        ex.getCause() != null
                        ? ex.getCause().getMessage()
                        : ex.getMessage());
                return false;
            }

            if (comp != null) {
                ProjectOperationCollection op = new ProjectOperationCollection(pm, "MMDカメラの読み込み");
                // The indices follow the order createCamera added the layers: 0 is the camera, 1
                // the XZ null, 2 the Y null. All three go into one collection so they are posted
                // as a single operation.
                for (int i = 0; i < 3; i++) {
                    final int layerIndex = i;
                    op.add(new AbstractNewLayerOperation<Layer>(pm, comp, "MMD Camera " + i) {
                        @Override
                        protected Layer createNewLayer(ProjectManager projectManager, LayerComposition comp, ProjectElementFactory factory) {
                            CompositionItem tmpItem = (CompositionItem) tmpPrj.getItems().get(0);
                            Layer layer = ((LayerComposition) tmpItem.getComposition()).getLayers().get(layerIndex);
                            try {
                                // エンコードとデコードでLayerを複製する
                                layer = decoder.decodeElement(encoder.encodeElement(layer), Layer.class);
                                layer.afterDecode(pm.getProject(), comp);
                                return layer;
                            } catch (ProjectDecodeException ex) {
                                // A decode failure is rethrown unchecked, because createNewLayer
                                // declares no checked exceptions.
                                throw new JavieRuntimeException(ex);
                            }
                        }
                    });
                }
                pm.postOperation(op);
            } else {
                // The temporary composition keeps its layers and is renamed to the name entered on
                // the page before being passed to the new-composition operation.
                CompositionItem tmpItem = (CompositionItem) tmpPrj.getItems().get(0);
                tmpItem.setName(newCompName);
                ProjectView projectView = (ProjectView) UIUtil.showView(pm.getWorkbenchWindow().getActivePage(), ProjectView.ID);
                Folder parent = projectView.getItemTreeInsertionPoint();
                pm.postOperation(new NewLayerCompositionOperation(pm, parent,
                        tmpItem.getName(), (LayerComposition) tmpItem.getComposition(),
                        "MMDカメラの読み込み"));
            }
            return true;
        } finally {
            // Disposal also runs after an early return on cancel or error.
            if (tmpPrj != null) {
                for (Item i : tmpPrj.getItems()) {
                    i.dispose();
                }
            }
        }
    }
}
