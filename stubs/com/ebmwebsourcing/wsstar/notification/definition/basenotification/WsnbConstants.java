package com.ebmwebsourcing.wsstar.notification.definition.basenotification;

import javax.xml.namespace.QName;

/** Stand-in for the WS-Notification library's WS-BaseNotification names. */
public interface WsnbConstants {

	QName NOTIFY_QNAME = new QName("http://docs.oasis-open.org/wsn/b-2", "Notify");
}
