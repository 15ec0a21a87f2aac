package com.evvania.katalon.execution.webui.enums;

/**
 * A local browser whose version decides the driver a run needs.
 */
public enum BrowserType {
    CHROME, EDGE_CHROMIUM
}
