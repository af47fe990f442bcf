package org.ow2.petals.component.framework.su;

import java.io.File;
import java.util.*;

import javax.xml.transform.stream.StreamSource;

import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.jbidescriptor.generated.Jbi;
import org.ow2.petals.component.framework.se.AbstractServiceEngine;

/** Stand-in for the host framework's service unit manager. */
public abstract class AbstractServiceUnitManager {

	private final Map<String, ServiceUnitDataHandler> handlers = new HashMap<>();

	protected AbstractServiceUnitManager(AbstractServiceEngine component) {
	}

	public void deploy(String serviceUnitName, String suRootPath) throws PEtALSCDKException {
		doDeploy(serviceUnitName, suRootPath, new Jbi(Jbi.read(new StreamSource(new File(suRootPath, "META-INF/jbi.xml")))));
	}

	public void start(String serviceUnitName) throws PEtALSCDKException {
		doStart(serviceUnitName);
	}

	public void stop(String serviceUnitName) throws PEtALSCDKException {
		doStop(serviceUnitName);
	}

	public void shutDown(String serviceUnitName) throws PEtALSCDKException {
		doShutdown(serviceUnitName);
	}

	public void undeploy(String serviceUnitName) throws PEtALSCDKException {
		doUndeploy(serviceUnitName);
	}

	protected void doDeploy(String serviceUnitName, String suRootPath, Jbi jbiDescriptor) throws PEtALSCDKException {
		handlers.put(serviceUnitName, new ServiceUnitDataHandler(jbiDescriptor));
	}

	protected void doStart(String serviceUnitName) throws PEtALSCDKException {
	}

	protected void doStop(String serviceUnitName) throws PEtALSCDKException {
	}

	protected void doShutdown(String serviceUnitName) throws PEtALSCDKException {
	}

	protected void doUndeploy(String serviceUnitName) throws PEtALSCDKException {
		handlers.remove(serviceUnitName);
	}

	protected Map<String, ServiceUnitDataHandler> getServiceUnitDataHandlers() {
		return handlers;
	}
}
