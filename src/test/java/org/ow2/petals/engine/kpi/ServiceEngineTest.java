/*
 * Runs the engine on a named in-memory H2 database with the sample unit, and checks the stored
 * rows with plain SQL. Before each test the database is emptied and the unit is deployed and
 * started as su. The tests cover the hibernateURL parameter, exchange routing and filtering,
 * restart and stop, and failing units.
 */
package org.ow2.petals.engine.kpi;

import static com.ebmwebsourcing.wsstar.notification.definition.basenotification.WsnbConstants.NOTIFY_QNAME;
import static org.junit.Assert.*;
import static org.ow2.petals.component.framework.api.message.Exchange.IN_ONLY;

import java.io.*;
import java.nio.file.*;
import java.sql.*;

import javax.jbi.JBIException;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.*;
import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.w3c.dom.Element;

public class ServiceEngineTest {

	private static final String DATABASE = "jdbc:h2:mem:kpi-test";

	private static final String TEST_CONFIG = ServiceEngineTest.class.getResource("/kpi-test.cfg.xml").toString();

	private ServiceEngine component;

	private String orders;

	@Before
	public void startSample() throws Exception {
		// Drops all tables and sequences, so the counts below start from zero.
		DriverManager.getConnection(DATABASE).createStatement().execute("DROP ALL OBJECTS");
		orders = Files.readString(Path.of("sample/notify-orders.xml"));
		component = started("sample/su-kpi");
	}

	@Test
	public void initTakesHibernateURL() throws Exception {
		// A file: URL is copied into the hibernate.default.config property. A value that is not a
		// URL makes init or start throw JBIException, and an empty one leaves the property as it
		// was.
		component("file:/kpi.cfg.xml");
		assertEquals("file:/kpi.cfg.xml", System.getProperty("hibernate.default.config"));
		assertThrows(JBIException.class, () -> component("not a URL"));
		System.setProperty("hibernate.default.config", TEST_CONFIG);
		assertNotNull(component("").getService());
		assertEquals(TEST_CONFIG, System.getProperty("hibernate.default.config"));
	}

	@Test
	public void notifyOnSubscribedTopicStoresTransformedRecord() throws Exception {
		assertEquals("2", sql("select count(*) from Subscription"));
		// A Subscribe or in-out operation in the WS-Notification namespace leaves an error on the
		// exchange. An operation in another namespace goes to onJBIMessage and, like the in-only
		// Notify, leaves none.
		assertNotNull(deliver(new QName(NOTIFY_QNAME.getNamespaceURI(), "Subscribe"), IN_ONLY, orders));
		assertNotNull(deliver(NOTIFY_QNAME, "http://www.w3.org/2004/08/wsdl/in-out", orders));
		assertNull(deliver(new QName("urn:kpi", "Notify"), IN_ONLY, orders));
		assertNull(deliver(NOTIFY_QNAME, IN_ONLY, orders));
		deliver(NOTIFY_QNAME, IN_ONLY, orders.replace("kpi:Orders", "kpi:Invoices"));
		deliver(NOTIFY_QNAME, IN_ONLY, orders.replace(">120<", ">0<"));
		deliver(NOTIFY_QNAME, IN_ONLY, orders.replace(">OrderService<", ">Other<"));
		// The three altered copies change topic, amount and service. A row count of 1 proves none
		// of them stored anything, and the other values show the transformed content and the
		// filled context fields.
		assertEquals("order 42: 120|order-42|DONE|TRUE|1", sql("select concat_ws('|', content, correlationId, meuuid,"
				+ " status, notifDate is not null, count(*)) from KpiRecord"));
	}

	@Test
	public void restartRestoresAndStopUnsubscribes() throws Exception {
		// A second component on the same database still counts 2, so the restart restored the
		// stored subscriptions instead of adding new ones.
		component = started("sample/su-kpi");
		assertEquals("2", sql("select count(*) from Subscription"));
		deliver(NOTIFY_QNAME, IN_ONLY, orders);
		// Stopping the unit deletes its subscriptions, so only the first delivery leaves a record.
		component.getServiceUnitManager().stop("su");
		assertEquals("0", sql("select count(*) from Subscription"));
		deliver(NOTIFY_QNAME, IN_ONLY, orders);
		assertEquals("1", sql("select count(*) from KpiRecord"));
	}

	@Test
	public void stylesheetThatDoesNotCompileGivesNoSubscriptionAndMissingOneFailsStart() throws Exception {
		// Once the sample unit's subscriptions are gone, the unit in target/test-classes/bad makes
		// start throw and leaves no subscription behind.
		component.getServiceUnitManager().stop("su");
		assertThrows(PEtALSCDKException.class, () -> started("target/test-classes/bad"));
		assertEquals("0", sql("select count(*) from Subscription"));
	}

	/**
	 * Writes the value into each hibernateURL parameter of this instance's jbi.xml before init and
	 * start.
	 */
	private static ServiceEngine component(String hibernateURL) throws Exception {
		ServiceEngine component = new ServiceEngine();
		for (Element parameter : component.getComponentConfiguration().getAny()) {
			if (parameter.getLocalName().equals("hibernateURL")) {
				parameter.setTextContent(hibernateURL);
			}
		}
		component.init();
		component.start();
		return component;
	}

	private static ServiceEngine started(String suRootPath) throws Exception {
		ServiceEngine component = component(TEST_CONFIG);
		component.getServiceUnitManager().deploy("su", new File(suRootPath).getAbsolutePath());
		component.getServiceUnitManager().start("su");
		return component;
	}

	private Exception deliver(QName operation, String pattern, String content) {
		Exchange exchange = new Exchange(operation, pattern, new StreamSource(new StringReader(content)));
		component.deliver(exchange);
		return exchange.getError();
	}

	/**
	 * Returns the first column of the first row as text; every query here yields a single row.
	 */
	private static String sql(String query) throws Exception {
		ResultSet result = DriverManager.getConnection(DATABASE).createStatement().executeQuery(query);
		result.next();
		return result.getString(1);
	}
}
