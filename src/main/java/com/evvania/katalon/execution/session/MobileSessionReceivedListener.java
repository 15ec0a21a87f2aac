/*
 * Callback receiving a session builder id, session id and Appium URL.
 */
package com.evvania.katalon.execution.session;

public interface MobileSessionReceivedListener {
	void onMobileSessionReceived(String sessionBuilderId, String sessionId, String appiumUrl);
}
