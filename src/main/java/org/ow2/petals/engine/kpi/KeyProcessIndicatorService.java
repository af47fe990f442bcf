/*
 * Keeps compiled subscriptions in a table that mirrors a Hibernate database, and turns matching
 * notifications into KPI records. init must run first, since every other method opens sessions
 * from the factory it builds. Subscriptions enter the table through subscribeOnStart or, after a
 * restart, restoreSubscriptionRef; both compile them against the namespace context built in the
 * constructor. unsubscribeOnStop removes them from table and database, and notify saves records
 * through inTransaction.
 */
package org.ow2.petals.engine.kpi;

import com.ebmwebsourcing.wsstar.notification.definition.basenotification.Notify;
import com.ebmwebsourcing.wsstar.notification.definition.utils.WSNotificationException;
import com.ebmwebsourcing.wsstar.notification.jaxbextension.types.ActionType;
import com.ebmwebsourcing.wsstar.notification.service.basenotification.WsnbNotificationConsumer;

import java.io.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;

import org.hibernate.*;
import org.hibernate.cfg.Configuration;

/** Keeps the service units' subscriptions, and makes KPI records of the notifications they take. */
public class KeyProcessIndicatorService implements WsnbNotificationConsumer {

	private final Logger logger;

	private final NamespaceContext wsdlNamespaces;

	/**
	 * Live subscriptions by UUID. Because this is a ConcurrentHashMap, notify can iterate it
	 * without an exception while units subscribe or unsubscribe, though it may miss such a change.
	 */
	private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

	private SessionFactory sessionFactory;

	public KeyProcessIndicatorService(Logger logger, ServiceEngine component, String[] wsdlNsPrefPairs) {
		this.logger = logger;
		this.wsdlNamespaces = new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				// wsdlNsPrefPairs alternates URI and prefix, so a prefix at odd index i maps to
				// the URI at i-1: in ["urn:a", "a"], "a" gives 1 and so "urn:a". An unknown prefix
				// gives -1, and -1 % 2 is -1, so "". A prefix equal to a URI lands on an even
				// index and also gives "".
				int i = Arrays.asList(wsdlNsPrefPairs).indexOf(prefix);
				return i % 2 == 1 ? wsdlNsPrefPairs[i - 1] : "";
			}

			public String getPrefix(String namespaceURI) {
				return null;
			}

			public Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		};
	}

	/** Opens the session factory once, from hibernate.default.config or hibernate.cfg.xml. */
	public void init() {
		if (sessionFactory == null) {
			// The property is read only when the factory is first built; changing it later does
			// not affect this instance.
			sessionFactory = new Configuration().addAnnotatedClass(Subscription.class).addAnnotatedClass(KpiRecord.class)
					.configure(System.getProperty("hibernate.default.config", "hibernate.cfg.xml")).buildSessionFactory();
		}
	}

	/** Returns the UUID of an active, persisted subscription, or "" when it cannot be made. */
	public String subscribeOnStart(String serviceUnitName, String topicExprDialect, String topicExprNamespace,
			String topicExprPrefix, String topicExprContent, String msgContentXpathDialect, String msgContentXpath,
			String msgContentSOADialect, String msgContentSOAServiceNamespace, String msgContentSOAServiceName,
			String msgContentSOAInterfaceNamespace, String msgContentSOAInterfaceName, String msgContentSOAEndpoint,
			InputStream xsltStyleSheet, ActionType actionType, Boolean contextPolicyCorrelationId,
			Boolean contextPolicyEndpoint, Boolean contextPolicyInterface, Boolean contextPolicyMeuuid,
			Boolean contextPolicyNotifDate, Boolean contextPolicyService, Boolean contextPolicyStatus) {
		Subscription subscription = new Subscription();
		subscription.uuid = UUID.randomUUID().toString();
		subscription.serviceUnitName = serviceUnitName;
		subscription.topicExprDialect = topicExprDialect;
		subscription.topicExprNamespace = topicExprNamespace;
		subscription.topicExprPrefix = topicExprPrefix;
		subscription.topicExprContent = topicExprContent;
		subscription.msgContentXpathDialect = msgContentXpathDialect;
		subscription.msgContentXpath = msgContentXpath;
		subscription.msgContentSOADialect = msgContentSOADialect;
		subscription.msgContentSOAServiceNamespace = msgContentSOAServiceNamespace;
		subscription.msgContentSOAServiceName = msgContentSOAServiceName;
		subscription.msgContentSOAInterfaceNamespace = msgContentSOAInterfaceNamespace;
		subscription.msgContentSOAInterfaceName = msgContentSOAInterfaceName;
		subscription.msgContentSOAEndpoint = msgContentSOAEndpoint;
		subscription.actionType = actionType;
		subscription.contextPolicyCorrelationId = contextPolicyCorrelationId;
		subscription.contextPolicyEndpoint = contextPolicyEndpoint;
		subscription.contextPolicyInterface = contextPolicyInterface;
		subscription.contextPolicyMeuuid = contextPolicyMeuuid;
		subscription.contextPolicyNotifDate = contextPolicyNotifDate;
		subscription.contextPolicyService = contextPolicyService;
		subscription.contextPolicyStatus = contextPolicyStatus;
		try {
			// The stream is read to its end and closed here, so the caller gives up ownership of
			// it.
			if (xsltStyleSheet != null) {
				subscription.xsltStyleSheet = xsltStyleSheet.readAllBytes();
				xsltStyleSheet.close();
			}
			// Compiling before saving means a stylesheet or XPath that fails leaves no row and no
			// table entry, and the catch answers "".
			subscription.compile(wsdlNamespaces);
			inTransaction(session -> session.save(subscription));
		} catch (Exception e) {
			logger.warning("unable to subscribe " + serviceUnitName + " to " + topicExprContent + ": " + e);
			return "";
		}
		// The subscription enters the table only after the commit, so notify never matches one
		// that was not stored.
		subscriptions.put(subscription.uuid, subscription);
		logger.info("subscription " + subscription.uuid + " of " + serviceUnitName + " to " + topicExprContent);
		return subscription.uuid;
	}

	/**
	 * Reloads every stored subscription of the unit, recompiling its stylesheet and XPath because
	 * those are not persisted, and returns their UUIDs, an empty list if there are none. Any
	 * failure, compile errors included, comes out as WSNotificationException.
	 */
	public List<String> restoreSubscriptionRef(String serviceUnitName) throws WSNotificationException {
		List<String> uuids = new ArrayList<>();
		try (Session session = sessionFactory.openSession()) {
			for (Subscription subscription : session.createQuery("from Subscription where serviceUnitName = :unit",
					Subscription.class).setParameter("unit", serviceUnitName).list()) {
				subscription.compile(wsdlNamespaces);
				subscriptions.put(subscription.uuid, subscription);
				uuids.add(subscription.uuid);
			}
		} catch (Exception e) {
			throw new WSNotificationException(e);
		}
		return uuids;
	}

	/**
	 * The subscription leaves the table first, so later notify calls stop matching it before its
	 * row is deleted.
	 */
	public void unsubscribeOnStop(String serviceUnitName, String uuid) {
		subscriptions.remove(uuid);
		inTransaction(session -> session.delete(session.get(Subscription.class, uuid)));
		logger.info("unsubscription " + uuid + " of " + serviceUnitName);
	}

	/**
	 * One date, taken on entry, is shared by every record of this Notify, and a message matching
	 * several subscriptions yields one record for each. Each save commits alone, so if a later
	 * match throws, the earlier records stay saved and the rest of the Notify is skipped.
	 */
	public void notify(Notify notify) throws WSNotificationException {
		Date notifDate = new Date();
		try {
			for (Notify.Message message : notify.messages()) {
				for (Subscription subscription : subscriptions.values()) {
					if (subscription.takes(message)) {
						KpiRecord record = subscription.record(message.content(), notifDate);
						if (subscription.actionType == ActionType.STORE) {
							inTransaction(session -> session.save(record));
							logger.info("stored KPI record " + record.id + " of " + subscription.uuid + ": " + record.content);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new WSNotificationException(e);
		}
	}

	/**
	 * If work throws, the commit is skipped and the exception propagates once the session has
	 * closed.
	 */
	private void inTransaction(Consumer<Session> work) {
		try (Session session = sessionFactory.openSession()) {
			session.beginTransaction();
			work.accept(session);
			session.getTransaction().commit();
		}
	}
}
