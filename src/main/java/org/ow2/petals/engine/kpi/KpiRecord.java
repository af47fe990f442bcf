/*
 * One stored notification: the transformed content plus the chosen context values; the id is
 * generated on save.
 */
package org.ow2.petals.engine.kpi;

import java.util.Date;

import javax.persistence.*;

/** A key process indicator record. */
@Entity
public class KpiRecord {

	@Id
	@GeneratedValue
	Long id;

	String subscriptionUuid;

	@Lob
	String content;

	String correlationId, endpoint, interfaceName, meuuid, service, status;

	Date notifDate;
}
