/*
 * Mutable holder for one requested chat mode, which stays null until set.
 */
package com.evvania.katalon.ai.core.model;

public class StudioAssistChangeChatModeRequest {
	private ChatMode chatMode;

	public ChatMode getChatMode() {
		return chatMode;
	}
	public void setChatMode(ChatMode chatMode) {
		this.chatMode = chatMode;
	}
}
