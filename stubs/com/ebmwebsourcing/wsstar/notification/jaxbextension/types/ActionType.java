package com.ebmwebsourcing.wsstar.notification.jaxbextension.types;

/** Stand-in for the WS-Notification extension's process-policy action. */
public enum ActionType {

	STORE;

	public static ActionType fromValue(String value) {
		return valueOf(value.toUpperCase());
	}
}
