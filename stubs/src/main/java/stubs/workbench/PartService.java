/*
 * Stands in for the E4 workbench's part service (EPartService) in the workbench stand-in: the parts of the one
 * window are shown as tabs of the shell; a part is rendered by making its contribution class with the E4 injector,
 * its parent Composite in a child context, as the workbench's renderer does.
 */
package stubs.workbench;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

class PartService implements EPartService {

    private final IEclipseContext context;

    private final List<IPartListener> listeners = new ArrayList<>();

    private MPart activePart;

    PartService(IEclipseContext context) {
        this.context = context;
    }

    private MWindow window() {
        return context.get(MWindow.class);
    }

    private EModelService modelService() {
        return context.get(EModelService.class);
    }

    private CTabFolder tabs() {
        return (CTabFolder) context.get(Shell.class).getChildren()[0];
    }

    private CTabItem tab(MPart part) {
        for (CTabItem item : tabs().getItems()) {
            if (item.getData() == part) {
                return item;
            }
        }
        return null;
    }

    private void render(MPart part) throws ClassNotFoundException {
        if (part.getObject() != null) {
            return;
        }
        String uri = part.getContributionURI();
        Class<?> type = Class.forName(uri.substring(uri.lastIndexOf('/') + 1));
        CTabItem item = new CTabItem(tabs(), SWT.CLOSE);
        item.setText(part.getLabel() != null ? part.getLabel() : type.getSimpleName());
        item.setData(part);
        Composite parent = new Composite(tabs(), SWT.NONE);
        parent.setLayout(new FillLayout());
        item.setControl(parent);
        item.addDisposeListener(e -> hidePart(part, true));
        IEclipseContext partContext = context.createChild(part.getElementId());
        partContext.set(MPart.class, part);
        partContext.set(Composite.class, parent);
        part.setContext(partContext);
        part.setWidget(parent);
        part.setToBeRendered(true);
        part.setObject(ContextInjectionFactory.make(type, partContext));
        tabs().layout(true, true);
    }

    @Override
    public void addPartListener(IPartListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePartListener(IPartListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void activate(MPart part) {
        activate(part, true);
    }

    @Override
    public void activate(MPart part, boolean requiresFocus) {
        if (activePart != null && activePart != part) {
            listeners.forEach(l -> l.partDeactivated(activePart));
        }
        activePart = part;
        bringToTop(part);
        if (requiresFocus && part.getWidget() instanceof Composite composite) {
            composite.setFocus();
        }
        listeners.forEach(l -> l.partActivated(part));
    }

    @Override
    public void requestActivation() {
        if (activePart != null) {
            activate(activePart);
        }
    }

    @Override
    public void bringToTop(MPart part) {
        CTabItem item = tab(part);
        if (item != null) {
            tabs().setSelection(item);
            listeners.forEach(l -> l.partBroughtToTop(part));
        }
    }

    @Override
    public MPart findPart(String id) {
        return modelService().find(id, context.get(MApplication.class)) instanceof MPart part ? part : null;
    }

    @Override
    public Collection<MPart> getParts() {
        return modelService().findElements(window(), null, MPart.class);
    }

    @Override
    public MPart getActivePart() {
        return activePart;
    }

    @Override
    public boolean isPartVisible(MPart part) {
        CTabItem item = tab(part);
        return item != null && tabs().getSelection() == item;
    }

    @Override
    public MPart createPart(String id) {
        for (MPartDescriptor descriptor : context.get(MApplication.class).getDescriptors()) {
            if (id.equals(descriptor.getElementId())) {
                return modelService().createPart(descriptor);
            }
        }
        return null;
    }

    @Override
    public MPlaceholder createSharedPart(String id) {
        return createSharedPart(id, false);
    }

    @Override
    public MPlaceholder createSharedPart(String id, boolean force) {
        MPart part = force ? null : findPart(id);
        MPlaceholder placeholder = modelService().createModelElement(MPlaceholder.class);
        placeholder.setElementId(id);
        placeholder.setRef(part != null ? part : createPart(id));
        return placeholder;
    }

    @Override
    public MPart showPart(String id, PartState partState) {
        MPart part = findPart(id);
        return showPart(part != null ? part : createPart(id), partState);
    }

    @Override
    public MPart showPart(MPart part, PartState partState) {
        if (part == null) {
            return null;
        }
        if (part.getParent() == null) {
            window().getChildren().add(part);
        }
        try {
            render(part);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No class for part " + part.getElementId(), e);
        }
        listeners.forEach(l -> l.partVisible(part));
        if (partState == PartState.ACTIVATE) {
            activate(part);
        } else if (partState == PartState.VISIBLE) {
            bringToTop(part);
        }
        return part;
    }

    @Override
    public void hidePart(MPart part) {
        hidePart(part, false);
    }

    /**
     * The force flag is never read in this stub, and the part is only unrendered and left in the
     * model; the platform's part service removes the part from the model when force is true or
     * when the part carries its remove-on-hide tag.
     */
    @Override
    public void hidePart(MPart part, boolean force) {
        if (part.getObject() == null) {
            return;
        }
        IEclipseContext partContext = part.getContext();
        part.setObject(null);
        part.setContext(null);
        part.setWidget(null);
        part.setToBeRendered(false);
        partContext.dispose();
        CTabItem item = tab(part);
        if (item != null && !item.isDisposed()) {
            item.getControl().dispose();
            item.dispose();
        }
        if (activePart == part) {
            activePart = null;
        }
        listeners.forEach(l -> l.partHidden(part));
    }

    @Override
    public Collection<MPart> getDirtyParts() {
        return getParts().stream().filter(MPart::isDirty).toList();
    }

    /**
     * The confirm flag is ignored in this stub, and the result is always true; with confirm set,
     * the platform's part service asks the user through its save handler first and returns false
     * if the user cancels.
     */
    @Override
    public boolean savePart(MPart part, boolean confirm) {
        if (part.getObject() != null) {
            ContextInjectionFactory.invoke(part.getObject(), Persist.class, part.getContext(), null);
        }
        part.setDirty(false);
        return true;
    }

    /**
     * The confirm flag is ignored in this stub, and the result is always true; the platform's part
     * service can prompt the user before saving the dirty parts and returns false if the user
     * cancels.
     */
    @Override
    public boolean saveAll(boolean confirm) {
        getDirtyParts().forEach(part -> savePart(part, confirm));
        return true;
    }

    @Override
    public void switchPerspective(MPerspective perspective) {
        perspective.getParent().setSelectedElement(perspective);
    }

    @Override
    public Optional<MPerspective> switchPerspective(String perspectiveId) {
        Optional<MPerspective> perspective = modelService()
                .findElements(window(), perspectiveId, MPerspective.class).stream().findFirst();
        perspective.ifPresent(this::switchPerspective);
        return perspective;
    }

    @Override
    public boolean isPartOrPlaceholderInPerspective(String elementId, MPerspective perspective) {
        return !modelService().findElements(perspective, elementId, null).isEmpty();
    }
}
