// Stand-in for the maker's tracking library (com.katalon.tracking), which is not served: the base of the
// payloads that go with a tracked event, written to JSON as they are.
package com.katalon.tracking.domain.model;

public class TrackingData {
}
