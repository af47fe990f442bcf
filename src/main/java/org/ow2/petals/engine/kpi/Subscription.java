/*
 * Holds one subscription's stored settings and applies them to messages. compile must run after
 * creation or loading, before takes or record, because it turns the stored stylesheet and XPath
 * source into transient fields. takes matches on topic, optional XPath and optional SOA fields;
 * record transforms the content into a KpiRecord.
 */
package org.ow2.petals.engine.kpi;

import com.ebmwebsourcing.wsstar.notification.definition.basenotification.Notify;
import com.ebmwebsourcing.wsstar.notification.jaxbextension.types.ActionType;

import java.io.*;
import java.util.*;

import javax.persistence.*;
import javax.xml.namespace.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.*;
import javax.xml.xpath.*;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A service unit's subscription to a topic, persisted with all that was given. */
@Entity
public class Subscription {

	@Id
	String uuid;

	String serviceUnitName;

	String topicExprDialect, topicExprNamespace, topicExprPrefix, topicExprContent;

	String msgContentXpathDialect, msgContentXpath;

	String msgContentSOADialect, msgContentSOAServiceNamespace, msgContentSOAServiceName,
			msgContentSOAInterfaceNamespace, msgContentSOAInterfaceName, msgContentSOAEndpoint;

	/** The transform policy stylesheet; null keeps the message as it is. */
	@Lob
	byte[] xsltStyleSheet;

	ActionType actionType;

	boolean contextPolicyCorrelationId, contextPolicyEndpoint, contextPolicyInterface,
			contextPolicyMeuuid, contextPolicyNotifDate, contextPolicyService, contextPolicyStatus;

	/**
	 * This field is Java transient, so JPA does not store it; it stays null until compile runs.
	 */
	transient Templates transform;

	transient XPathExpression xpathFilter;

	/**
	 * The Templates is compiled once and gives a fresh Transformer for each record. A filter whose
	 * source is absent stays null, which lets every message pass it.
	 */
	void compile(NamespaceContext namespaces) throws Exception {
		if (xsltStyleSheet != null) {
			transform = TransformerFactory.newInstance().newTemplates(new StreamSource(new ByteArrayInputStream(xsltStyleSheet)));
		}
		if (given(msgContentXpath)) {
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setNamespaceContext(namespaces);
			xpathFilter = xpath.compile(msgContentXpath);
		}
	}

	boolean takes(Notify.Message message) throws Exception {
		Element content = message.content();
		// QName equality ignores prefixes, so topicExprPrefix plays no part here, and a null
		// namespace counts as the empty one. && binds tighter than ||, so the three SOA checks
		// apply only when msgContentSOADialect is given.
		return new QName(topicExprNamespace, topicExprContent).equals(message.topic())
				&& (xpathFilter == null || (Boolean) xpathFilter.evaluate(content, XPathConstants.BOOLEAN))
				&& (!given(msgContentSOADialect) || soa(msgContentSOAServiceNamespace, msgContentSOAServiceName, content, "Service")
						&& soa(msgContentSOAInterfaceNamespace, msgContentSOAInterfaceName, content, "Interface")
						&& soa(null, msgContentSOAEndpoint, content, "Endpoint"));
	}

	KpiRecord record(Element content, Date notifDate) throws Exception {
		// Without a stylesheet, the identity transformer writes the element out unchanged as XML.
		StringWriter result = new StringWriter();
		(transform == null ? TransformerFactory.newInstance().newTransformer() : transform.newTransformer())
				.transform(new DOMSource(content), new StreamResult(result));
		KpiRecord record = new KpiRecord();
		record.subscriptionUuid = uuid;
		record.content = result.toString();
		// A false flag leaves its field null. A true one takes the text of the first matching
		// descendant, or null if there is none.
		record.correlationId = contextPolicyCorrelationId ? text(content, "CorrelationId") : null;
		record.endpoint = contextPolicyEndpoint ? text(content, "Endpoint") : null;
		record.interfaceName = contextPolicyInterface ? text(content, "Interface") : null;
		record.meuuid = contextPolicyMeuuid ? text(content, "Meuuid") : null;
		record.notifDate = contextPolicyNotifDate ? notifDate : null;
		record.service = contextPolicyService ? text(content, "Service") : null;
		record.status = contextPolicyStatus ? text(content, "Status") : null;
		return record;
	}

	private static boolean soa(String namespace, String name, Element content, String localName) {
		// An empty name passes. Otherwise the element's text must equal QName.toString():
		// namespace "urn:a" and name "S" give "{urn:a}S", and a null namespace gives just "S". A
		// missing element fails.
		return !given(name) || new QName(namespace, name).toString().equals(text(content, localName));
	}

	private static String text(Element content, String localName) {
		// "*" matches any namespace, and only descendants of content are searched.
		Node element = content.getElementsByTagNameNS("*", localName).item(0);
		return element == null ? null : element.getTextContent();
	}

	private static boolean given(String value) {
		return value != null && value.length() > 0;
	}
}
