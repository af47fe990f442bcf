package com.ebmwebsourcing.wsstar.notification.service.basenotification;

import com.ebmwebsourcing.wsstar.notification.definition.basenotification.Notify;
import com.ebmwebsourcing.wsstar.notification.definition.utils.WSNotificationException;

/** Stand-in for the WS-Notification library's notification consumer. */
public interface WsnbNotificationConsumer {

	void notify(Notify notify) throws WSNotificationException;
}
