package org.ow2.petals.component.framework.jbidescriptor.generated;

import java.util.*;

import javax.xml.transform.*;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.*;

/** Stand-in for the host framework's binding of a jbi.xml descriptor. */
public class Jbi {

	private final List<Element> any;

	private final List<Consumes> consumes = new ArrayList<>();

	public Jbi(Document descriptor) {
		any = elements(descriptor.getElementsByTagName("*"));
		for (Element section : elements(descriptor.getElementsByTagNameNS("*", "consumes"))) {
			consumes.add(new Consumes(elements(section.getElementsByTagName("*"))));
		}
	}

	public List<Element> getAny() {
		return any;
	}

	public Jbi getServices() {
		return this;
	}

	public List<Consumes> getConsumes() {
		return consumes;
	}

	private static List<Element> elements(NodeList nodes) {
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	public static Document read(Source source) {
		try {
			DOMResult result = new DOMResult();
			TransformerFactory.newInstance().newTransformer().transform(source, result);
			return (Document) result.getNode();
		} catch (TransformerException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
