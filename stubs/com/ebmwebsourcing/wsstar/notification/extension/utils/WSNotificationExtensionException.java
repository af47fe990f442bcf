package com.ebmwebsourcing.wsstar.notification.extension.utils;

/** Stand-in for the WS-Notification library's extension error. */
public class WSNotificationExtensionException extends RuntimeException {
}
