package org.ow2.petals.engine.kpi.su;

import com.ebmwebsourcing.wsstar.addressing.definition.api.WSAddressingException;
import com.ebmwebsourcing.wsstar.notification.definition.utils.WSNotificationException;
import com.ebmwebsourcing.wsstar.notification.jaxbextension.types.ActionType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.petals.component.framework.api.configuration.ConfigurationExtensions;
import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.jbidescriptor.generated.Consumes;
import org.ow2.petals.component.framework.jbidescriptor.generated.Jbi;
import org.ow2.petals.component.framework.su.AbstractServiceUnitManager;
import org.ow2.petals.engine.kpi.KeyProcessIndicatorService;
import org.ow2.petals.engine.kpi.ServiceEngine;

/**
 * This class is a JBI component service unit manager. It is used to customize the
 * work of the {@link AbstractServiceUnitManager}.
 * 
 */
public class KpiServiceUnitManager extends AbstractServiceUnitManager {

	/**
	 * A map associating a service unit with the list of their uuid subscriptions.
	 * the String key is the service unit Id and the associated
	 * value is the UUID given at subscription. 
	 * This map is used at service unit stop, in order to unsubscribe to all
	 * topics of the service unit.
	 */
	private Map<String, List<String>> SUSubscriptions = null;

	/**
	 * A map associating a service unit id with the root path on local system.
	 * This map is used at doStart time, to locate the transform policy
	 * stylesheet on local filesystem.   
	 */
	private Map<String, String> SURootPaths = null;

	/**
	 * The component associated to this services unit manager.
	 */
	private final ServiceEngine component;

	/**
	 * KpiServiceUnitManager constructor. Necessary to report the component
	 * information to the parent class.
	 */
	public KpiServiceUnitManager(final ServiceEngine component) {
		// Both maps are wrapped as synchronized, so each single put, get or remove is atomic.
		super(component);
		this.component = component;
		SUSubscriptions = Collections.synchronizedMap(new HashMap<String, List<String>>());
		SURootPaths = Collections.synchronizedMap(new HashMap<String, String>());
	}

	/**
	 * Records the SU root path, which doStart prefixes to the TransformPolicy path. Every deploy
	 * also calls init() on the KPI service.
	 */
	@Override
	protected void doDeploy(final String serviceUnitName,
			final String suRootPath, final Jbi jbiDescriptor)
			throws PEtALSCDKException {

		/** Call default implementation */
		super.doDeploy(serviceUnitName, suRootPath, jbiDescriptor);

		/** Add suRootPath to KpiSU */
		SURootPaths.put(serviceUnitName, suRootPath);

	((KeyProcessIndicatorService)component.getService()).init();
	}

	/**
	 * Starts the service unit.
	 * 
	 * Restores the persisted subscriptions of the service unit, or otherwise
	 * subscribes according to the jbi.xml parameters of each consumes section.
	 * The UUIDs of the subscriptions are stored in a map whose key is the
	 * service unit name.
	 * 
	 * @exception PEtALSCDKException
	 *                when something is wrong with the service unit.
	 */
	@Override
	protected void doStart(final String serviceUnitName) throws PEtALSCDKException {

		/** Call default implementation */
		super.doStart(serviceUnitName);
		
		// If restoring throws, the trace is printed, this stays null, and fresh subscriptions are
		// built from jbi.xml.
		List<String> subscriptionUuidPersisted = null;
		
		// Restore a percistent subscription
		try {
			// A non-empty restored list takes precedence. In that case no Consumes section is read
			// and no new subscription is made.
			subscriptionUuidPersisted = ((KeyProcessIndicatorService)component.getService()).restoreSubscriptionRef(serviceUnitName);
		} catch (WSNotificationException e) {
			e.printStackTrace();
		} catch (WSAddressingException e) {
			e.printStackTrace();
		}
		
		// if there is a persitent subscription, then there is no need to create a new one
		if (subscriptionUuidPersisted != null && subscriptionUuidPersisted.size() > 0) {
			
			// add it in a map Key : servicename value list of the UUID 
			SUSubscriptions.put(serviceUnitName, subscriptionUuidPersisted);
				
		} else {

			// the case when no persistent subscription as been restored
			// then is must create a new one
			List<String> receivedUuid = new ArrayList<String>();
	
			// Each Consumes section of this SU's descriptor yields at most one subscription.
			final List<Consumes> consumesList = getServiceUnitDataHandlers()
			.get(serviceUnitName).getDescriptor().getServices()
			.getConsumes();

			/**
			 * initialisation of parameter variables to default value,
			 * must be correctly initialized through the extensions in jbi.xml file
			 */
			String topicExprDialect = "";
			String topicExprNamespace = "";
			String topicExprPrefix = "";
			String topicExprContent = "";
			String msgContentXpathDialect = "";
			String msgContentXpath = "";
			String msgContentSOADialect = "";
			String msgContentSOAServiceNamespace = "";
			String msgContentSOAServiceName = "";
			String msgContentSOAInterfaceNamespace = "";
			String msgContentSOAInterfaceName = "";
			String msgContentSOAEndpoint = "";
			String xsltStylesheetPath = "";
			Boolean contextPolicyCorrelationId = false;
			Boolean contextPolicyInterface = false;
			Boolean contextPolicyEndpoint = false;
			Boolean contextPolicyMeuuid = false;
			Boolean contextPolicyNotifDate = false;
			Boolean contextPolicyService = false;
			Boolean contextPolicyStatus = false;
			InputStream xsltStyleSheet = null;
			ActionType actionType = null;
						
			// Every parameter is reassigned on each pass, so values from one Consumes section do
			// not carry into the next.
			for (Consumes consumeItem : consumesList) {
						
				/** parsing jbi.xml extensions and initialisation of local variables */
				ConfigurationExtensions extensions = new ConfigurationExtensions(
						consumeItem.getAny());
							
				topicExprDialect = extensions.get("TopicExpressionDialect");
				topicExprNamespace = extensions.get("TopicExpressionNamespace");
				topicExprPrefix = extensions.get("TopicExpressionPrefix");
				topicExprContent = extensions.get("TopicExpressionContent");
				msgContentXpathDialect = extensions.get("MessageContentXpathDialect");
				msgContentXpath = extensions.get("MessageContentXpath");
				msgContentSOADialect = extensions.get("MessageContentSOADialect"); 
				msgContentSOAServiceNamespace = extensions.get("MessageContentSOAServiceNamespace");
				msgContentSOAServiceName = extensions.get("MessageContentSOAServiceName");
				msgContentSOAInterfaceNamespace = extensions.get("MessageContentSOAInterfaceNamespace");
				msgContentSOAInterfaceName = extensions.get("MessageContentSOAInterfaceName");
				msgContentSOAEndpoint = extensions.get("MessageContentSOAEndpoint");
				
				// transformation policy
				xsltStylesheetPath = extensions.get("TransformPolicy");
				
				// If the stylesheet file is not found, the trace is printed and the start fails.
				try {
					// The path is plain concatenation with no separator added. For example,
					// "/opt/su1/" + "policy.xsl" gives "/opt/su1/policy.xsl", but "/opt/su1" +
					// "policy.xsl" gives "/opt/su1policy.xsl".
					xsltStyleSheet = new FileInputStream(SURootPaths.get(serviceUnitName)+xsltStylesheetPath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					throw new PEtALSCDKException();
				}
						
				// Action Type
				
				actionType = ActionType.fromValue(
					extensions.get("ProcessPolicyAction"));
						
				//Context Policy
				
				contextPolicyCorrelationId = Boolean.parseBoolean(extensions.get("ContextPolicyCorrelationId"));
				// parseBoolean yields true only for "true" in any case. A null, missing or other
				// value yields false.
				contextPolicyEndpoint = Boolean.parseBoolean(extensions.get("ContextPolicyEndpoint"));
				contextPolicyInterface = Boolean.parseBoolean(extensions.get("ContextPolicyInterface"));
				contextPolicyMeuuid = Boolean.parseBoolean(extensions.get("ContextPolicyMeuuid"));
				contextPolicyNotifDate = Boolean.parseBoolean(extensions.get("ContextPolicyNotifDate"));
				contextPolicyService = Boolean.parseBoolean(extensions.get("ContextPolicyService"));
				contextPolicyStatus = Boolean.parseBoolean(extensions.get("ContextPolicyStatus"));
						
				String ruuid = ((KeyProcessIndicatorService)component
				.getService()).subscribeOnStart(
					serviceUnitName,
					topicExprDialect,
					topicExprNamespace,
					topicExprPrefix,
					topicExprContent,
					msgContentXpathDialect,
					msgContentXpath,
					msgContentSOADialect,
					msgContentSOAServiceNamespace,
					msgContentSOAServiceName,
					msgContentSOAInterfaceNamespace,
					msgContentSOAInterfaceName,
					msgContentSOAEndpoint,
					xsltStyleSheet,
					actionType, contextPolicyCorrelationId,
					contextPolicyEndpoint,
					contextPolicyInterface, contextPolicyMeuuid, contextPolicyNotifDate, contextPolicyService, 								contextPolicyStatus);
					
				// An empty UUID is not recorded, so doStop will not try to unsubscribe it. ruuid
				// must be non-null here.
				if (ruuid.length() > 0)
				receivedUuid.add(ruuid);
			}
					
					// The list is stored even when empty, so doStop finds an entry for this SU.
					SUSubscriptions.put(serviceUnitName, receivedUuid);
		}
	}

	@Override
	protected void doStop(final String serviceUnitName) throws PEtALSCDKException {
		// Each recorded subscription is cancelled before the default stop runs. Removing the entry
		// afterwards makes a repeated stop unsubscribe nothing.
		final List<String> uuidList = SUSubscriptions.get(serviceUnitName);

		/** test if subscriptions are registered for this SU */
		if (uuidList != null) {

			/** Unsubscribe to each topic previously subscribed */
			for (String uuidItem : uuidList) {
				((KeyProcessIndicatorService)component.getService()).unsubscribeOnStop(serviceUnitName, uuidItem);
			}

			/** Remove the entry from this service unit hash map */
			SUSubscriptions.remove(serviceUnitName);
		}

		/** Call default implementation */
		super.doStop(serviceUnitName);
	}

	@Override
	protected void doShutdown(final String serviceUnitName)
   	throws PEtALSCDKException {

		/** Call default implementation */
		super.doShutdown(serviceUnitName);
	}

	/**
	 * Dropping the root path means a later deploy must record it again before doStart can resolve
	 * stylesheets.
	 */
	@Override
	protected void doUndeploy(final String serviceUnitName)
			throws PEtALSCDKException {

		/** remove suRootPath from KpiSU */
		SURootPaths.remove(serviceUnitName);

		/** Call default implementation */
		super.doUndeploy(serviceUnitName);
	}
}
