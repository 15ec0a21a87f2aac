/*
 * Two chat modes, each holding a display label returned by getName.
 */
package com.evvania.katalon.ai.core.model;

public enum ChatMode {
	ASK("Ask"), AGENT("Agent");
	
	private String name;
	
	ChatMode(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
}
