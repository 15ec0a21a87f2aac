/*
 * Lists origins, each constant holding a fixed string that getOriginValue returns.
 */
package com.evvania.katalon.entity.constants;

public enum TestCaseEntityOriginEnum {

	
	/**
	 * The first two strings drop the underscore, so name() and getOriginValue() differ only for
	 * those two.
	 */
	STUDIO_ASSIST("STUDIOASSIST"), TRUE_TEST("TRUETEST"), WEB_RECORDER("WEB_RECORDER"), MOBILE_RECORDER("MOBILE_RECORDER"), WEB_RECORDING_AGENT("WEB_RECORDING_AGENT");

	private final String originValue;

	private TestCaseEntityOriginEnum(String originValue) {
		this.originValue = originValue;
	}

	public String getOriginValue() {
		return originValue;
	}
}
