package com.evvania.katalon.composer.ai.studioassist.part;

import com.evvania.katalon.ai.core.dto.StudioAssistChatRateConversationRequest;
import com.evvania.katalon.ai.core.model.StudioAssistAcceptAnswerRequest;
import com.evvania.katalon.ai.core.model.StudioAssistAgentSettingTrackingRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChangeChatModeRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChatAskQuestionRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChatAttachFileRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChatCancelQuestionRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChatClearConversationRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChatToggleIncludeFocusingFileRequest;
import com.evvania.katalon.ai.core.model.StudioAssistRejectAnswerRequest;
import com.evvania.katalon.ai.core.model.StudioAssistSettingRequest;
import com.evvania.katalon.ai.core.model.StudioAssistToolCallRequest;
import com.evvania.katalon.composer.constant.StudioAssistChatOpenOperationEnum;
import com.evvania.katalon.core.setting.StudioAssistSetting;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.webserver.WebViewController;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Composite;

/**
 * The chat view's browser and the bridge to its page. The browser shows the chat page of the local web server;
 * each call the page makes (a function named after an event topic, given the JSON of the request) is posted on
 * the event broker as that topic's event with the request, which the chat's handlers take. The part brought to
 * top in the workbench is followed as the file in view: an editor names its file in its persisted state
 * {@value #FILE_PATH_KEY}.
 */
public abstract class StudioAssistPartListener implements IPartListener {

    public static final String CHAT_PAGE = "StudioAssistChat.html";

    /** The persisted state of an editor part that holds the path of its file. */
    public static final String FILE_PATH_KEY = "filePath";

    private static final String UPDATE_FOCUSING_FILE_SCRIPT = "updateFocusingFile('%s');";

    /** The events the page posts, by topic, with the type of their request. */
    private static final Map<String, Type> PAGE_EVENTS = new HashMap<>();

    static {
        PAGE_EVENTS.put("ON_CHAT_ASK_QUESTION", StudioAssistChatAskQuestionRequest.class);
        PAGE_EVENTS.put("ON_CHAT_CANCEL_QUESTION", StudioAssistChatCancelQuestionRequest.class);
        PAGE_EVENTS.put("ON_CHAT_ACCEPT_ANSWER", StudioAssistAcceptAnswerRequest.class);
        PAGE_EVENTS.put("ON_CHAT_REJECT_ANSWER", StudioAssistRejectAnswerRequest.class);
        PAGE_EVENTS.put("ON_CHAT_CLEAR_CONVERSATION", StudioAssistChatClearConversationRequest.class);
        PAGE_EVENTS.put("ON_CHAT_TOGGLE_INCLUDE_FOCUSING_FILE", StudioAssistChatToggleIncludeFocusingFileRequest.class);
        PAGE_EVENTS.put("ON_CHAT_ATTACH_FILE_FROM_COMPUTER", StudioAssistChatAttachFileRequest.class);
        PAGE_EVENTS.put("ON_TRACKING_OPEN_CHAT_WINDOW", StudioAssistChatOpenOperationEnum.class);
        PAGE_EVENTS.put("ON_STUDIO_ASSIST_CHANGE_CHAT_MODE", StudioAssistChangeChatModeRequest.class);
        PAGE_EVENTS.put("ON_STUDIO_ASSIST_TRACKING", new TypeToken<List<Object>>() {
        }.getType());
        PAGE_EVENTS.put("ON_STUDIO_ASSIST_RATING_CONVERSATION", StudioAssistChatRateConversationRequest.class);
        PAGE_EVENTS.put("ON_STUDIO_ASSIST_AGENT_SETTING_TRACKING", StudioAssistAgentSettingTrackingRequest.class);
        for (String topic : List.of("ON_CHAT_REQUEST_AI_ACCESS", "ON_CHAT_OPEN_AI_SETTING", "ON_CHAT_PAGE_LOAD_COMPLETED",
                "ON_CHAT_ATTACH_FILE_FROM_PROJECT", "ON_STUDIO_ASSIST_CLOSE_CHAT")) {
            PAGE_EVENTS.put(topic, Object.class);
        }
        for (String action : List.of("ADD_MCP_SERVER", "OPEN_MCP_SETTING", "SETTING_OPENED", "SELECT_TOOL",
                "DESELECT_TOOL", "SELECT_ALL_TOOLS", "DESELECT_ALL_TOOLS", "MAX_TOOL_CALL", "AUTO_TOOL_APPROVAL",
                "RESET_TOOL_APPROVAL", "AUTO_REFRESH_SERVER", "AUTO_DELETE_SERVER", "ENABLE_SERVER", "DISABLE_SERVER")) {
            PAGE_EVENTS.put("ON_STUDIO_ASSIST_" + action, StudioAssistSettingRequest.class);
        }
        for (String action : List.of("APPROVE_TOOL_CALL", "DENY_TOOL_CALL", "ACKNOWLEDGE_MAXED_TOOL_CALL",
                "REJECT_MAXED_TOOL_CALL")) {
            PAGE_EVENTS.put("ON_STUDIO_ASSIST_" + action, StudioAssistToolCallRequest.class);
        }
    }

    protected Browser browser;

    protected final StudioAssistReferenceContextController referenceContextController = new StudioAssistReferenceContextController();

    @Inject
    protected EModelService modelService;

    @Inject
    protected MApplication application;

    @Inject
    private EPartService partService;

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private MPart chatPart;

    private MPart focusingPart;

    protected abstract Composite getMainComposite();

    @PostConstruct
    public void createBrowser() {
        browser = new Browser(getMainComposite(), SWT.NONE);
        PAGE_EVENTS.forEach((topic, type) -> new BrowserFunction(browser, topic) {
            @Override
            public Object function(Object[] arguments) {
                String json = arguments.length > 0 && arguments[0] instanceof String text ? text : "{}";
                eventBroker.post(topic, JsonUtil.fromJson(json, type));
                return null;
            }
        });
        browser.setUrl(WebViewController.getInstance().buildURIBuilder(CHAT_PAGE)
                .addParameter("includeFocusingFile", String.valueOf(StudioAssistSetting.isIncludeCurrentFile()))
                .toString());
        partService.addPartListener(this);
    }

    @PreDestroy
    public void removePartListener() {
        partService.removePartListener(this);
    }

    /**
     * An editor brought to top puts its file in view; the page is told its path.
     */
    @Override
    public void partBroughtToTop(MPart part) {
        String file = part.getPersistedState().get(FILE_PATH_KEY);
        if (part == chatPart || file == null || browser == null || browser.isDisposed()) {
            return;
        }
        focusingPart = part;
        referenceContextController.setFocusingFile(file);
        browser.evaluate(UPDATE_FOCUSING_FILE_SCRIPT.formatted(StringEscapeUtils.escapeEcmaScript(file)));
    }

    @Override
    public void partActivated(MPart part) {
        partBroughtToTop(part);
    }

    @Override
    public void partVisible(MPart part) {
        partBroughtToTop(part);
    }

    /**
     * The file in view stays while another part is active.
     */
    @Override
    public void partDeactivated(MPart part) {
        // nothing changes: the deactivated editor still shows its file
    }

    /**
     * A closed editor takes its file out of view.
     */
    @Override
    public void partHidden(MPart part) {
        if (part != focusingPart || browser == null || browser.isDisposed()) {
            return;
        }
        focusingPart = null;
        referenceContextController.setFocusingFile(null);
        browser.evaluate(UPDATE_FOCUSING_FILE_SCRIPT.formatted(""));
    }
}
