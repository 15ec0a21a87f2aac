/*
 * Attaches a right-click menu of mobile verification and wait keywords to a control and swaps in
 * the variant of that menu that suits the element under the pointer. The constructor builds three
 * menus up front: a full keyword menu, one without the checked-state keywords, and an empty one.
 * Pointer events record the click position in currentPoint, then setMenu asks the chosen-element
 * provider what lies there and installs the matching menu. Choosing an item passes the keyword
 * found by the item's ID, together with the stored point, to the execution provider; both
 * providers are optional and are set through the two listener methods.
 */
package com.evvania.katalon.composer.mobile.objectspy.components;

import com.evvania.katalon.composer.mobile.objectspy.actions.MobileAction;
import com.evvania.katalon.composer.mobile.objectspy.element.impl.AndroidSnapshotMobileElement;
import com.evvania.katalon.composer.mobile.objectspy.element.impl.CapturedMobileElement;
import com.evvania.katalon.composer.mobile.objectspy.element.impl.IosSnapshotMobileElement;
import com.evvania.katalon.composer.mobile.objectspy.element.impl.IosXCUISnapshotMobileElement;
import com.evvania.katalon.core.webui.util.OSUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MobileKeywordContextMenu {
    /**
     * A null sentinel inside MOBILE_KEYWORDS that marks where a separator goes instead of a
     * keyword.
     */
    private static final MobileAction SEPARATOR = null;

    /**
     * Each entry's array index doubles as its MenuItem ID, so getKeyword can map a selection back
     * to its action. VerifyElementChecked sits at index 6 and keeps ID 6 in both keyword menus.
     */
    private static final MobileAction[] MOBILE_KEYWORDS = { MobileAction.CaptureObject, SEPARATOR,
            MobileAction.VerifyElementExist, MobileAction.VerifyElementNotExist, MobileAction.VerifyElementVisible,
            MobileAction.VerifyElementNotVisible, MobileAction.VerifyElementChecked,
            MobileAction.VerifyElementNotChecked, MobileAction.VerifyElementText, SEPARATOR,
            MobileAction.WaitForElementPresent, MobileAction.WaitForElementNotPresent };

    /**
     * Separator ID, kept above the highest keyword index of 11 so it can never be mistaken for a
     * keyword.
     */
    private static final int SEPARATOR_ID = 100;

    /**
     * SWT reports the right mouse button as button 3.
     */
    private static final int RIGHT_CLICK_OPTION = 3;

    /**
     * Position of the last hover or right-click. It stays null until the first such event, and
     * selections are ignored while it is null.
     */
    private Point currentPoint;

    private Menu fullKeywordsPopupMenu;

    private Menu emptyMenu;

    private Menu withoutCheckableKeywordsPopupMenu;

    private List<MenuItem> menuItemList = new ArrayList<MenuItem>();

    private KeywordExecutionProvider keywordExecutionProvider;

    private ChosenMobileElementProvider detectChosenElementProvider;

    public MobileKeywordContextMenu(Control parent) {
        fullKeywordsPopupMenu = new Menu(parent);
        emptyMenu = new Menu(parent);
        withoutCheckableKeywordsPopupMenu = new Menu(parent);
        createMenuItems(fullKeywordsPopupMenu, withoutCheckableKeywordsPopupMenu);
        // Starts with the empty menu so nothing pops up until setMenu has checked what is under
        // the pointer.
        parent.setMenu(emptyMenu);
        addEventListener(parent);
    }

    /**
     * Walks the keyword list once and fills both menus in step, so a keyword has the same ID in
     * whichever menu shows it.
     */
    private void createMenuItems(Menu fullKeywordsMenu, Menu withoutCheckableKeywordsMenu) {
        for (int i = 0; i < MOBILE_KEYWORDS.length; i++) {
            MobileAction keyword = MOBILE_KEYWORDS[i];
            // Reference comparison with null; separators go into both menus so the two layouts
            // stay grouped the same way.
            if (keyword == SEPARATOR) {
                addSeparator(fullKeywordsMenu);
                addSeparator(withoutCheckableKeywordsMenu);
            } else {
                // Add if is not checkable keyword
                if (!keyword.getDescription().contains("Checked")) {
                    addMenuItem(withoutCheckableKeywordsMenu, keyword.getDescription(), i);
                }
                addMenuItem(fullKeywordsMenu, keyword.getDescription(), i);
            }
        }
    }

    private void addSeparator(Menu menu) {
        new MenuItem(menu, SWT.SEPARATOR).setID(SEPARATOR_ID);
    }

    /**
     * The selection listener ignores separators, a missing execution provider, or a null
     * currentPoint. Otherwise it runs the keyword at the click point.
     */
    private void addMenuItem(Menu menu, String content, int id) {
        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText(content);
        item.setID(id);
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!(e.getSource() instanceof MenuItem) || currentPoint == null)
                    return;
                MenuItem menuItem = (MenuItem) e.getSource();
                int chosenKeywordID = menuItem.getID();
                if (chosenKeywordID == SEPARATOR_ID || keywordExecutionProvider == null)
                    return;
                keywordExecutionProvider.execute(getKeyword(chosenKeywordID), currentPoint);
            }
        });

        menuItemList.add(item);
    }

    private void addEventListener(Control parent) {
        // On macOS, hover events keep the point current and MenuDetect picks the menu just before
        // it opens. On other platforms a right mouse-down does both at once.
        if (OSUtil.isMac()) {
            parent.addListener(SWT.MouseHover, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    currentPoint = new Point(event.x, event.y);
                }
            });
            parent.addListener(SWT.MenuDetect, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    setMenu(parent, currentPoint);
                }
            });
        } else {
            parent.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDown(MouseEvent e) {
                    if (e.button != RIGHT_CLICK_OPTION)
                        return;
                    currentPoint = new Point(e.x, e.y);
                    setMenu(parent, currentPoint);
                }
            });
        }
    }

    /**
     * With no provider set, chosenElement stays null and the menu without checkable keywords is
     * shown. With a provider that finds no element at the point, the empty menu is installed and
     * nothing appears.
     */
    private void setMenu(Control parent, Point position) {
        CapturedMobileElement chosenElement = detectChosenElementProvider != null
                ? detectChosenElementProvider.getChosenElement(position) : null;
        boolean shouldDisplayContextMenu = detectChosenElementProvider == null || chosenElement != null;

        if (shouldDisplayContextMenu)
            toggleCheckableKeyword(parent, chosenElement != null && isCheckableElement(chosenElement));
        else {
            parent.setMenu(emptyMenu);
        }
    }

    /**
     * Android elements count as checkable when their "checkable" attribute equals "true". iOS
     * snapshot elements count when "value" is exactly "0" or "1". Any other element type, or a
     * missing attribute, gives false.
     */
    private boolean isCheckableElement(CapturedMobileElement element) {
        if (element.getLink() instanceof AndroidSnapshotMobileElement) {
            if (element.getAttributes().containsKey("checkable"))
                return ((String) element.getAttributes().get("checkable")).equals("true");
            else
                return false;
        }

        if (element.getLink() instanceof IosSnapshotMobileElement
                || element.getLink() instanceof IosXCUISnapshotMobileElement) {
            if (!element.getAttributes().containsKey("value"))
                return false;
            String value = (String) element.getAttributes().get("value");
            if (value.equals("0") || value.equals("1"))
                return true;
            else
                return false;
        }

        return false;
    }

    private void toggleCheckableKeyword(Control parent, boolean isEnabled) {
        if (isEnabled)
            parent.setMenu(fullKeywordsPopupMenu);
        else
            parent.setMenu(withoutCheckableKeywordsPopupMenu);
    }

    /**
     * Assumes id is a keyword index. Separator IDs are filtered out by the selection listener
     * before this is called.
     */
    private MobileAction getKeyword(int id) {
        return MOBILE_KEYWORDS[id];
    }

    /**
     * Only one execution provider is kept; setting another replaces it.
     */
    public void onKeywordClickedListener(KeywordExecutionProvider listener) {
        this.keywordExecutionProvider = listener;
    }

    /**
     * Only one element provider is kept. Setting null again makes every right-click show the
     * non-checkable menu.
     */
    public void whichElementChosen(ChosenMobileElementProvider listener) {
        this.detectChosenElementProvider = listener;
    }

    public static interface KeywordExecutionProvider {
        void execute(MobileAction mobileAction, Point position);
    }

    public static interface ChosenMobileElementProvider {
        CapturedMobileElement getChosenElement(Point position);
    }
}
