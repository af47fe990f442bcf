/*
 * Drives the engine through one whole lifecycle in a fixed order: start the component, deploy and
 * start the unit, deliver each remaining argument as an in-only Notify exchange, then stop, shut
 * down and undeploy the unit before stopping and shutting down the component.
 */
package org.ow2.petals.engine.kpi;

import com.ebmwebsourcing.wsstar.notification.definition.basenotification.WsnbConstants;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.su.AbstractServiceUnitManager;

/** The host's part: runs the unit in folder args[0] on the Notify documents after it. */
public class Example {

	public static void main(String[] args) throws Exception {
		ServiceEngine component = new ServiceEngine();
		component.init();
		component.start();
		AbstractServiceUnitManager manager = component.getServiceUnitManager();
		// The unit is named after the folder's last path element, so "sample/su-kpi" deploys as
		// "su-kpi", from its absolute path.
		String name = new File(args[0]).getName(), suRootPath = new File(args[0]).getAbsolutePath();
		manager.deploy(name, suRootPath);
		manager.start(name);
		for (int i = 1; i < args.length; i++) {
			component.deliver(new Exchange(WsnbConstants.NOTIFY_QNAME, Exchange.IN_ONLY, new StreamSource(args[i])));
		}
		manager.stop(name);
		manager.shutDown(name);
		manager.undeploy(name);
		component.stop();
		component.shutDown();
	}
}
