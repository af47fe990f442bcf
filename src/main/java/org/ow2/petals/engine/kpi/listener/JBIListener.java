/*
 * Handles JBI exchanges for the KPI engine. Plain messages are only logged. Notification exchanges
 * are checked and then handed to the component's consumer service. A notification must name the
 * Notify operation and use the InOnly or RobustInOnly pattern. The document is then parsed into a
 * Notify object and passed to the consumer. Failures are recorded on the exchange with setError
 * instead of being thrown, so both handlers return true.
 */
package org.ow2.petals.engine.kpi.listener;

import com.ebmwebsourcing.wsstar.notification.definition.basenotification.WsnbConstants;
import com.ebmwebsourcing.wsstar.notification.definition.inout.WSNotificationReader;
import com.ebmwebsourcing.wsstar.notification.definition.utils.WSNotificationException;
import com.ebmwebsourcing.wsstar.notification.extension.utils.WSNotificationExtensionException;
import com.ebmwebsourcing.wsstar.notification.service.basenotification.WsnbNotificationConsumer;
import com.ebmwebsourcing.wsstar.notification.service.util.WSNotificationNotImplementedException;

import java.util.logging.Level;

import javax.jbi.messaging.MessagingException;

import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.listener.AbstractJBIListener;
import org.ow2.petals.engine.kpi.ServiceEngine;
import org.w3c.dom.Document;

public class JBIListener extends AbstractJBIListener {

	@Override
	public void init() {

	}

	/**
	 * This returns true without reading or changing the exchange; being final, subclasses cannot
	 * override it.
	 */
	@Override
	public final boolean onJBIMessage(Exchange exchange) {
		getLogger().log(Level.FINE,"\t\t ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		getLogger().log(Level.FINE,"Notification Message received on \"onJBIMessage\" method. Nothing to do");
		return true;
	}

	/**
	 * This method is called each time a notification
	 * exchange is handled.
	 * 
	 * It passes the incoming Notify message to the
	 * component's notification consumer service.
	 */
	public boolean onNotificationMessage(Exchange notifExchange) {
		getLogger().log(Level.FINE,"\t\t ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		getLogger().log(Level.FINE,"Notification Message received on \"onNotificationMessage\" method !");
		return processMessageExchange(notifExchange);
	}

	/**
	 * This method is called from onNotificationMessage.
	 * @param exchange the received notification exchange
	 * @return always true
	 */
	private boolean processMessageExchange(Exchange exchange) {
		// This assumes the owning component is the KPI ServiceEngine.
		WsnbNotificationConsumer wsnbConsumerService = ((ServiceEngine) getComponent())
				.getService();
		try {
			String opName = exchange.getOperationName();
			Document docContent = exchange.getInMessageContentAsDocument();

			// The comparison ignores case, so an operation name differing only in letter case from
			// the Notify local part is accepted; any other name becomes an error on the exchange.
			if (!WsnbConstants.NOTIFY_QNAME.getLocalPart().equalsIgnoreCase(opName)) {
				throw new MessagingException(
						"Unknown - or not yet implemented - operation's name '"
								+ opName + "'");
			}
			// Notify is one-way, so any exchange pattern other than InOnly or RobustInOnly is
			// rejected before parsing.
			if (!exchange.isInOnlyPattern() && !exchange.isRobustInOnlyPattern()) {
				throw new MessagingException("Uncompatible MEP '" + exchange.getPattern().toString()
						+ "' and operation '" + opName + "'");
			}
			try {
				wsnbConsumerService.notify(WSNotificationReader.getInstance().readNotify(docContent));
			} catch (WSNotificationExtensionException e) {
				// Wrapping the extension error lets the single WSNotificationException handler
				// below log it and set it on the exchange.
				throw new WSNotificationException(e);
			}
		} catch (MessagingException e) {
			// The cause is wrapped in a new Exception and set on the exchange. The method still
			// returns true, so the caller sees no failure in the return value.
			exchange.setError(new Exception(e));
		} catch (WSNotificationNotImplementedException e) {
			getLogger().warning("WS-NOTIFICATION FEATURE NOT IMPLEMENTED EXCEPTION : "+e.getMessage());
			exchange.setError(new Exception(e));
		} catch (WSNotificationException e) {
			getLogger().warning("WS-NOTIFICATION EXCEPTION : "+e.getMessage());
			exchange.setError(new Exception(e));
		}

		return true;
	}
}
