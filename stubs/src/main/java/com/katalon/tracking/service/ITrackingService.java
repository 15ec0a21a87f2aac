// Stand-in for the maker's tracking library (com.katalon.tracking), which is not served: the tracking service.
package com.katalon.tracking.service;

import com.katalon.tracking.domain.model.TrackingRequest;

public interface ITrackingService {

    void trackUsage(TrackingRequest request);
}
