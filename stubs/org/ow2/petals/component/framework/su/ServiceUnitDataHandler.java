package org.ow2.petals.component.framework.su;

import org.ow2.petals.component.framework.jbidescriptor.generated.Jbi;

/** Stand-in for the host framework's record of a deployed service unit. */
public record ServiceUnitDataHandler(Jbi getDescriptor) {
}
