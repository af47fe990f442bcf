package com.ebmwebsourcing.wsstar.notification.definition.inout;

import com.ebmwebsourcing.wsstar.notification.definition.basenotification.*;
import com.ebmwebsourcing.wsstar.notification.definition.utils.WSNotificationException;

import java.util.*;

import javax.xml.namespace.QName;

import org.w3c.dom.*;

/** Stand-in for the WS-Notification library's reader of wsnt:Notify documents. */
public final class WSNotificationReader {

	public static WSNotificationReader getInstance() {
		return new WSNotificationReader();
	}

	public Notify readNotify(Document document) throws WSNotificationException {
		Element root = document.getDocumentElement();
		String wsnt = root.getNamespaceURI();
		if (!WsnbConstants.NOTIFY_QNAME.equals(new QName(wsnt, root.getLocalName()))) {
			throw new WSNotificationException(new IllegalArgumentException("not a wsnt:Notify: " + root.getNodeName()));
		}
		List<Notify.Message> messages = new ArrayList<>();
		NodeList topics = root.getElementsByTagNameNS(wsnt, "Topic");
		NodeList contents = root.getElementsByTagNameNS(wsnt, "Message");
		for (int i = 0; i < topics.getLength(); i++) {
			// A topic prefix:content, whose prefix is resolved where it stands.
			String[] topic = topics.item(i).getTextContent().trim().split(":");
			messages.add(new Notify.Message(new QName(topics.item(i).lookupNamespaceURI(topic.length > 1 ? topic[0] : null),
					topic[topic.length - 1]), (Element) ((Element) contents.item(i)).getElementsByTagName("*").item(0)));
		}
		return new Notify(messages);
	}
}
