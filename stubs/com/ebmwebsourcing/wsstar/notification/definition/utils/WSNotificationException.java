package com.ebmwebsourcing.wsstar.notification.definition.utils;

/** Stand-in for the WS-Notification library's error. */
public class WSNotificationException extends Exception {

	public WSNotificationException(Throwable cause) {
		super(cause);
	}
}
