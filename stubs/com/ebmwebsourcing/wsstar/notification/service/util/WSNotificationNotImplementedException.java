package com.ebmwebsourcing.wsstar.notification.service.util;

/** Stand-in for the WS-Notification library's not-implemented error. */
public class WSNotificationNotImplementedException extends RuntimeException {
}
