package org.ow2.petals.component.framework.jbidescriptor.generated;

import java.util.List;

import org.w3c.dom.Element;

/** Stand-in for the host framework's binding of a consumes section. */
public record Consumes(List<Element> getAny) {
}
