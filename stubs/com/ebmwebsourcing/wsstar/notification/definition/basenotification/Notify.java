package com.ebmwebsourcing.wsstar.notification.definition.basenotification;

import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/** Stand-in for the WS-Notification library's Notify message. */
public record Notify(List<Message> messages) {

	public record Message(QName topic, Element content) {
	}
}
