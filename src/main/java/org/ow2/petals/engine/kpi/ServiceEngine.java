/*
 * Runs the KPI service engine. On init it reads the component configuration, may publish a
 * configured Hibernate URL as a JVM system property, and builds a KeyProcessIndicatorService. That
 * service is the notification consumer that getService returns to the listener and to the service
 * unit manager. Shutdown drops the reference, so getService returns null afterwards.
 */
package org.ow2.petals.engine.kpi;

import com.ebmwebsourcing.wsstar.notification.service.basenotification.WsnbNotificationConsumer;

import java.net.MalformedURLException;
import java.net.URL;

import javax.jbi.JBIException;

import org.ow2.petals.component.framework.api.configuration.ConfigurationExtensions;
import org.ow2.petals.component.framework.se.AbstractServiceEngine;
import org.ow2.petals.component.framework.su.AbstractServiceUnitManager;
import org.ow2.petals.engine.kpi.su.KpiServiceUnitManager;

public class ServiceEngine extends AbstractServiceEngine {

	private WsnbNotificationConsumer wsnbConsumerService;

	public WsnbNotificationConsumer getService() {
		return wsnbConsumerService;
	}

	@Override
	protected void doInit() throws JBIException {
		super.doInit();
		try {	
			// These namespace prefix and URI pairs, taken from the native WSDL, are passed to the
			// consumer service built below.
			String[] wsdlNsPrefPairs = getNativeWsdl().getDescription().getNamespaces().getPreDeclaredNamespaceUris2();
			
			/** initialization of hibernate file url */
			ConfigurationExtensions componentConfig = new ConfigurationExtensions(
					this.getComponentConfiguration().getAny());

			String hibernateConfigKey = "hibernate.default.config";
			if (componentConfig.containsKey("hibernateURL")) {
				String hibernateURL = componentConfig.get("hibernateURL");
				// An absent or empty hibernateURL leaves the system property as it is. A malformed
				// one fails the init.
				if (hibernateURL != null && hibernateURL.length() != 0) {
					// Building a URL rejects malformed text, which ends in the JBIException below;
					// toExternalForm then stores the parsed form.
					URL hibernateConfigURL = new URL(hibernateURL);
					// The property is JVM-wide and is not cleared in doShutdown, so it stays set
					// after the component stops.
					System.setProperty(hibernateConfigKey, hibernateConfigURL
							.toExternalForm());
				}
			}
			// This is reached only if no MalformedURLException was thrown, so on a failed init the
			// field keeps its previous value.
			wsnbConsumerService = new KeyProcessIndicatorService(getLogger(), this, wsdlNsPrefPairs);
		} catch (MalformedURLException e) {
			getLogger().warning("unable to init the component");
			getLogger().fine("detail on error: " + e.getMessage());
			throw new JBIException(e);
		}

	}

	@Override
	protected void doStart() throws JBIException {
		super.doStart();
	}

	@Override
	protected void doStop() throws JBIException {
		super.doStop();
	}

	@Override
	protected void doShutdown() throws JBIException {
		// The field is cleared before the parent shutdown runs, so code calling getService later
		// receives null.
		wsnbConsumerService = null;
		super.doShutdown();
	}

	/**
	 * The framework drives service unit deploy, start, stop and undeploy through this KPI-specific
	 * manager.
	 */
	protected AbstractServiceUnitManager createServiceUnitManager() {
		return new KpiServiceUnitManager(this);
	}
}
