/*
 * Routes troubleshoot-with-AI events from two broker topics to the studio assist view. Each
 * event's topic and payload are handled on the UI thread: events missing either are dropped, and a
 * not-available dialog is shown if the prompt feature is not allowed. If the view part is absent
 * or has no object yet, the event is queued for later. Whenever the part exists, it is activated
 * and brought to top.
 */
package com.evvania.katalon.composer.ai.studioassist.addons;

import com.evvania.katalon.ai.core.services.IPendingStudioAssistEventQueue;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.session.core.model.ProductFeature;
import com.evvania.katalon.session.core.services.IFeatureController;
import com.evvania.katalon.session.core.services.IProductFeatureDialog;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class TroubleshootWithAiAddon {

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private EModelService modelService;

    @Inject
    private EPartService partService;

    @Inject
    private MApplication application;

    @Inject
    private IPendingStudioAssistEventQueue pendingQueue;

    @Inject
    private IFeatureController featureController;

    @Inject
    private IProductFeatureDialog productFeatureDialog;

    /**
     * Kept as one shared instance so the single unsubscribe in preDestroy removes both topic
     * subscriptions.
     */
    private final EventHandler handler = new EventHandler() {
        @Override
        public void handleEvent(Event event) {
            // A null event gives null topic and data, which the null check below then discards.
            Object data = event != null ? event.getProperty(IEventBroker.DATA) : null;
            String topic = event != null ? event.getTopic() : null;
            handleTroubleshootEvent(topic, data);
        }
    };

    @PostConstruct
    public void postConstruct() {
        eventBroker.subscribe("REPORT/TROUBLESHOOT_REPORT_WITH_AI", handler);
        eventBroker.subscribe("EXECUTION_V2/ON_TROUBLESHOOT_WITH_AI", handler);
    }

    @PreDestroy
    public void preDestroy() {
        eventBroker.unsubscribe(handler);
    }

    private void handleTroubleshootEvent(String topic, Object data) {
        UISynchronizeService.syncExec(() -> {
            if (topic == null || data == null) {
                return;
            }

            // Checked before the view lookup, so a disallowed feature neither queues the event nor
            // opens the view.
            if (!featureController.canUse(ProductFeature.STUDIOASSIST_EXECUTE_PROMPT)) {
                productFeatureDialog.showNotAvailableFeature(ProductFeature.STUDIOASSIST_EXECUTE_PROMPT);
                return;
            }

            MPart part = (MPart) modelService.find("com.evvania.katalon.composer.ai.studioassist.view", application);

            // The view is not created yet, so keep the event until it can handle it
            if (part == null || part.getObject() == null) {
                // A part found without an object is both queued here and still activated below;
                // only a missing part skips activation.
                pendingQueue.enqueue(topic, data);
            }

            if (part != null) {
                partService.showPart(part, EPartService.PartState.ACTIVATE);
                partService.bringToTop(part);
            }
        });
    }

}
