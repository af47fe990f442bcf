package org.ow2.petals.component.framework.se;

import com.ebmwebsourcing.wsstar.notification.definition.basenotification.WsnbConstants;

import java.util.*;
import java.util.logging.Logger;

import javax.jbi.JBIException;
import javax.xml.transform.stream.StreamSource;

import org.ow2.petals.component.framework.api.configuration.ConfigurationExtensions;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.jbidescriptor.generated.Jbi;
import org.ow2.petals.component.framework.listener.AbstractJBIListener;
import org.ow2.petals.component.framework.su.AbstractServiceUnitManager;
import org.w3c.dom.*;

/** Stand-in for the host framework's service engine, with META-INF/jbi.xml and component.wsdl. */
public abstract class AbstractServiceEngine {

	private final Logger logger = Logger.getLogger(getClass().getName());

	private final Jbi componentConfiguration = new Jbi(read("/META-INF/jbi.xml"));

	private final NativeWsdl nativeWsdl = new NativeWsdl(read("/component.wsdl"));

	private AbstractServiceUnitManager serviceUnitManager;

	private AbstractJBIListener listener;

	public void init() throws JBIException {
		serviceUnitManager = createServiceUnitManager();
		doInit();
	}

	public void start() throws JBIException {
		doStart();
	}

	public void stop() throws JBIException {
		doStop();
	}

	public void shutDown() throws JBIException {
		doShutdown();
	}

	/** Hands a WS-Notification exchange to onNotificationMessage, any other to onJBIMessage. */
	public void deliver(Exchange exchange) {
		if (WsnbConstants.NOTIFY_QNAME.getNamespaceURI().equals(exchange.getOperation().getNamespaceURI())) {
			listener.onNotificationMessage(exchange);
		} else {
			listener.onJBIMessage(exchange);
		}
	}

	protected void doInit() throws JBIException {
		try {
			listener = (AbstractJBIListener) Class.forName(new ConfigurationExtensions(componentConfiguration.getAny())
					.get("jbi-listener-class-name")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new JBIException(e);
		}
		listener.init(this);
	}

	protected void doStart() throws JBIException {
	}

	protected void doStop() throws JBIException {
	}

	protected void doShutdown() throws JBIException {
	}

	protected abstract AbstractServiceUnitManager createServiceUnitManager();

	public AbstractServiceUnitManager getServiceUnitManager() {
		return serviceUnitManager;
	}

	public Logger getLogger() {
		return logger;
	}

	public Jbi getComponentConfiguration() {
		return componentConfiguration;
	}

	public NativeWsdl getNativeWsdl() {
		return nativeWsdl;
	}

	private static Document read(String resource) {
		return Jbi.read(new StreamSource(AbstractServiceEngine.class.getResource(resource).toString()));
	}

	/** The native WSDL's prefixed namespaces, declared on its root. */
	public static final class NativeWsdl {

		private final List<String> pairs = new ArrayList<>();

		private NativeWsdl(Document wsdl) {
			NamedNodeMap attributes = wsdl.getDocumentElement().getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				if ("xmlns".equals(attribute.getPrefix())) {
					pairs.add(attribute.getNodeValue());
					pairs.add(attribute.getLocalName());
				}
			}
		}

		public NativeWsdl getDescription() {
			return this;
		}

		public NativeWsdl getNamespaces() {
			return this;
		}

		/** URI, prefix, URI, prefix... */
		public String[] getPreDeclaredNamespaceUris2() {
			return pairs.toArray(new String[0]);
		}
	}
}
