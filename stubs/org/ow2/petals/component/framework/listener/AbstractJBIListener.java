package org.ow2.petals.component.framework.listener;

import java.util.logging.Logger;

import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.se.AbstractServiceEngine;

/** Stand-in for the host framework's exchange listener. */
public abstract class AbstractJBIListener {

	private AbstractServiceEngine component;

	public final void init(AbstractServiceEngine component) {
		this.component = component;
		init();
	}

	public abstract void init();

	public abstract boolean onJBIMessage(Exchange exchange);

	public abstract boolean onNotificationMessage(Exchange exchange);

	public Logger getLogger() {
		return component.getLogger();
	}

	public AbstractServiceEngine getComponent() {
		return component;
	}
}
