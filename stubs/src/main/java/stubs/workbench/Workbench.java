/*
 * Stands in for the E4 workbench host of the studio. It starts the platform (ApplicationBootstrap), the
 * platform's event machinery as its components would (EventAdmin, the event broker factory, the @EventTopic and
 * @UIEventTopic suppliers), makes a Display and a Shell, and a context under the service context holding what
 * the workbench puts there (Shell, Display, UISynchronize, MApplication, MWindow, EModelService, EPartService;
 * IEventBroker is computed in it). It opens a screen the way the workbench does: a part is made with the E4
 * injector with its parent Composite in a child context, a dialog is opened, a handler is executed, an addon is
 * made at start.
 */
package stubs.workbench;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.evvania.katalon.controller.ProjectController;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.di.internal.extensions.EventObjectSupplier;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.internal.di.UIEventObjectSupplier;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.events.EventBrokerFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.swt.DisplayUISynchronize;
import org.eclipse.equinox.internal.event.EventComponent;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.composer.components.impl.util.TreeEntityUtil;
import com.evvania.katalon.controller.FolderController;

/**
 * {@code java stubs.workbench.Workbench KIND CLASS [ARG...]} with KIND one of part, dialog, handler, addon.
 * A part's arguments KEY=VALUE go to its persisted state. Options: {@code -Dworkbench.addons=CLASS,...} (made at
 * start), {@code -Dworkbench.selection=FOLDER} (a folder of a project, selected in the explorer: its project is
 * opened), {@code -Dworkbench.exitAfter=MS} (after that
 * time: takes {@code -Dworkbench.screenshot=FILE.png} if given, clicks the button {@code -Dworkbench.press=TEXT} of
 * the active shell if given, then closes every shell).
 */
public final class Workbench {

    /**
     * What {@link #open} gives: a part's MPart, a dialog's return code, what a handler returned.
     */
    public record Screen(Object result) {
    }

    private static Display display;

    private static Shell shell;

    private static IEclipseContext context;

    private Workbench() {
    }

    public static void main(String[] args) throws Exception {
        start();
        String project = System.getProperty("workbench.project");
        if (project != null) {
            // the studio opens a project before its screens work on it
            ProjectController.getInstance().openProject(project);
        }
        String[] rest = java.util.Arrays.copyOfRange(args, 2, args.length);
        long exitAfter = Long.getLong("workbench.exitAfter", 0);
        if (exitAfter > 0) {
            display.timerExec((int) exitAfter, () -> {
                String screenshot = System.getProperty("workbench.screenshot");
                if (screenshot != null) {
                    screenshot(null, new File(screenshot));
                }
                String button = System.getProperty("workbench.press", "");
                if (!button.isEmpty()) {
                    press(button);
                }
                display.timerExec(button.isEmpty() ? 0 : 500, Workbench::closeAll);
            });
        }
        Screen screen = open(args[0], args[1], rest);
        if (args[0].equals("dialog") || args[0].equals("handler")) {
            System.out.println("result: " + screen.result());
        }
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        System.exit(0);
    }

    private static void closeAll() {
        Shell[] shells = display.getShells();
        for (int i = shells.length - 1; i >= 0; i--) {
            if (!shells[i].isDisposed()) {
                shells[i].close();
            }
        }
    }

    /**
     * Starts everything once, on the calling thread, which becomes the UI thread; returns the workbench context.
     */
    public static synchronized IEclipseContext start() throws Exception {
        if (context != null) {
            return context;
        }
        ApplicationBootstrap.start();
        BundleContext bundleContext = ApplicationBootstrap.getBundleContext();
        EventAdmin eventAdmin = startEventAdmin(bundleContext);
        EventObjectSupplier eventSupplier = new EventObjectSupplier();
        eventSupplier.setEventAdmin(eventAdmin);
        registerSupplier(bundleContext, eventSupplier, EventTopic.class);
        UIEventObjectSupplier uiEventSupplier = new UIEventObjectSupplier();
        uiEventSupplier.setEventAdmin(eventAdmin);
        registerSupplier(bundleContext, uiEventSupplier, UIEventTopic.class);
        Hashtable<String, Object> brokerProperties = new Hashtable<>();
        brokerProperties.put(IContextFunction.SERVICE_CONTEXT_KEY, IEventBroker.class.getName());
        EventBrokerFactory eventBrokerFactory = new EventBrokerFactory();
        bundleContext.registerService(IContextFunction.class, eventBrokerFactory, brokerProperties);
        // the service context was made before the factory was registered: it reads context functions when made
        ApplicationBootstrap.getServiceContext().set(IEventBroker.class.getName(), eventBrokerFactory);

        display = Display.getDefault();
        JFaceResources.getImageRegistry(); // made by the workbench at start, on the UI thread
        shell = new Shell(display);
        shell.setText("Workbench");
        shell.setLayout(new FillLayout());
        shell.setBounds(40, 40, 1000, 700);
        new CTabFolder(shell, SWT.BORDER);

        MApplication application = MApplicationFactory.INSTANCE.createApplication();
        MWindow window = MBasicFactory.INSTANCE.createTrimmedWindow();
        application.getChildren().add(window);
        application.setSelectedElement(window);
        IEclipseContext workbench = ApplicationBootstrap.getServiceContext().createChild("workbench");
        application.setContext(workbench);
        window.setContext(workbench);
        window.setWidget(shell);
        workbench.set(Display.class, display);
        workbench.set(Shell.class, shell);
        workbench.set(UISynchronize.class, new DisplayUISynchronize(display));
        workbench.set(MApplication.class, application);
        workbench.set(MWindow.class, window);
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        workbench.set(IExtensionRegistry.class,
                registry != null ? registry : RegistryFactory.createRegistry(null, new Object(), new Object()));
        workbench.set(EModelService.class, new ModelServiceImpl(workbench));
        workbench.set(EPartService.class, new PartService(workbench));
        ContextInjectionFactory.inject(uiEventSupplier, workbench);
        String selection = System.getProperty("workbench.selection");
        if (selection != null) {
            workbench.set(IServiceConstants.ACTIVE_SELECTION, select(new File(selection)));
        }
        context = workbench;
        shell.open();
        for (String addon : System.getProperty("workbench.addons", "").split(",")) {
            if (!addon.isBlank()) {
                open("addon", addon.trim());
            }
        }
        return context;
    }

    /**
     * Opens the project that holds the folder and gives the folder's node, as the explorer does when the user
     * selects it.
     */
    public static Object select(File folder) throws Exception {
        File project = folder.getAbsoluteFile();
        while (ProjectController.getInstance().getProjectFile(project.getPath()) == null) {
            project = project.getParentFile();
        }
        ProjectController.getInstance().openProject(project.getPath());
        return TreeEntityUtil.getFolderTreeEntity(FolderController.getInstance().getFolder(folder.getAbsolutePath()));
    }

    private static EventAdmin startEventAdmin(BundleContext bundleContext) throws Exception {
        EventComponent eventAdmin = new EventComponent();
        Method activate = EventComponent.class.getDeclaredMethod("activate", BundleContext.class);
        activate.setAccessible(true);
        activate.invoke(eventAdmin, bundleContext);
        bundleContext.registerService(EventAdmin.class, eventAdmin, null);
        return eventAdmin;
    }

    private static void registerSupplier(BundleContext bundleContext, ExtendedObjectSupplier supplier,
            Class<?> annotation) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(ExtendedObjectSupplier.SERVICE_CONTEXT_KEY, annotation.getName());
        properties.put(EventConstants.EVENT_TOPIC, IEclipseContext.class.getName().replace('.', '/') + "/DISPOSE");
        bundleContext.registerService(new String[] { ExtendedObjectSupplier.class.getName(),
                EventHandler.class.getName() }, supplier, properties);
    }

    /**
     * Opens a screen: a part (shown in a tab of the shell), a dialog (opened; the result is its return code), a
     * handler (executed if it can be; the result is what it returned) or an addon (made). A dialog's constructor
     * takes the shell for a Shell parameter and the arguments, in order, for the others ("null" for null).
     */
    public static Screen open(String kind, String className, String... args) throws Exception {
        Class<?> type = Class.forName(className);
        switch (kind) {
            case "part":
                MPart part = MBasicFactory.INSTANCE.createPart();
                part.setElementId(className);
                for (String arg : args) { // the part's persisted state, e.g. what an editor edits
                    part.getPersistedState().put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                }
                part.setContributionURI("bundleclass://" + ApplicationBootstrap.getBundle().getSymbolicName() + "/"
                        + className);
                context.get(MWindow.class).getChildren().add(part);
                context.get(EPartService.class).showPart(part, EPartService.PartState.ACTIVATE);
                return new Screen(part);
            case "dialog":
                Object dialog = makeDialog(type, args);
                return new Screen(dialog.getClass().getMethod("open").invoke(dialog));
            case "handler":
                Object handler = ContextInjectionFactory.make(type, context);
                Object result = Boolean.TRUE.equals(
                        ContextInjectionFactory.invoke(handler, CanExecute.class, context, Boolean.TRUE))
                                ? ContextInjectionFactory.invoke(handler, Execute.class, context)
                                : "disabled";
                return new Screen(result);
            case "addon":
                ContextInjectionFactory.make(type, context);
                return new Screen(null);
            default:
                throw new IllegalArgumentException("Unknown kind " + kind + ": part, dialog, handler or addon");
        }
    }

    private static Object makeDialog(Class<?> type, String[] args) throws Exception {
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            List<Object> values = new ArrayList<>();
            int next = 0;
            for (Class<?> parameter : parameters) {
                if (parameter == Shell.class) {
                    values.add(shell);
                } else if (next < args.length) {
                    String arg = args[next++];
                    values.add("null".equals(arg) ? null
                            : parameter == int.class ? Integer.parseInt(arg)
                                    : parameter == boolean.class ? Boolean.parseBoolean(arg)
                                            : parameter == String[].class ? arg.split(",") : arg);
                } else {
                    next = -1;
                    break;
                }
            }
            if (next == args.length) {
                return constructor.newInstance(values.toArray());
            }
        }
        return ContextInjectionFactory.make(type, context);
    }

    public static Display display() {
        return display;
    }

    public static Shell shell() {
        return shell;
    }

    public static IEclipseContext context() {
        return context;
    }

    /** Runs the code on the UI thread once the running event loop gets to it (e.g. while a dialog is open). */
    public static void later(Runnable runnable) {
        display.asyncExec(runnable);
    }

    /** Lets the UI thread handle events for the given time. */
    public static void settle(int millis) {
        boolean[] done = { false };
        display.timerExec(millis, () -> done[0] = true);
        while (!done[0]) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Clicks with the left mouse button at the point of the control: the pointer moves there and the control
     * gets the mouse-down and mouse-up events of that point. (Button events posted through the X server carry no
     * position with SWT on GTK 3, so they are handed to the control directly.)
     */
    public static void click(Control control, int x, int y) {
        display.setCursorLocation(control.toDisplay(x, y));
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
            Event event = new Event();
            event.button = 1;
            event.count = 1;
            event.x = x;
            event.y = y;
            control.notifyListeners(type, event);
        }
    }

    /** Clicks the middle of the control. */
    public static void click(Control control) {
        Rectangle size = control.getBounds();
        click(control, size.width / 2, size.height / 2);
    }

    /** Presses and releases a key, e.g. SWT.ESC or '\r', as the user would. */
    public static void key(int keyCode) {
        post(SWT.KeyDown, event -> event.keyCode = keyCode);
        post(SWT.KeyUp, event -> event.keyCode = keyCode);
    }

    /** Clicks the button with this text in the active shell, through the X server as the user would. */
    public static void press(String text) {
        Button button = find(display.getActiveShell(), Button.class, b -> text.equals(b.getText()));
        if (button == null) {
            throw new IllegalStateException("No button " + text + " in " + display.getActiveShell());
        }
        Rectangle size = button.getBounds();
        display.setCursorLocation(button.toDisplay(size.width / 2, size.height / 2));
        post(SWT.MouseDown, event -> event.button = 1);
        post(SWT.MouseUp, event -> event.button = 1);
    }

    /** The first control of the type, in the tree under the composite, that passes the test, or null. */
    public static <T extends Control> T find(Composite composite, Class<T> type, Predicate<T> test) {
        for (Control child : composite.getChildren()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Composite inner) {
                T found = find(inner, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void post(int type, Consumer<Event> setup) {
        Event event = new Event();
        event.type = type;
        setup.accept(event);
        display.post(event);
    }

    /**
     * Writes what the screen shows in the control's area (the whole screen for null) to a PNG file (unless
     * null), and returns the pixels.
     */
    public static ImageData screenshot(Control control, File file) {
        Rectangle area = control == null ? display.getBounds()
                : display.map(control, null, new Rectangle(0, 0, control.getSize().x, control.getSize().y));
        Image image = new Image(display, area.width, area.height);
        GC gc = new GC(display);
        gc.copyArea(image, area.x, area.y);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        if (file != null) {
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { data };
            loader.save(file.getPath(), SWT.IMAGE_PNG);
        }
        return data;
    }
}
