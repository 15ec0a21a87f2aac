// Stand-in for the maker's tracking library (com.katalon.tracking), which is not served: the tracked events.
package com.katalon.tracking.constant;

public enum TrackingEventEnum {
    KATALON_STUDIO_USED
}
