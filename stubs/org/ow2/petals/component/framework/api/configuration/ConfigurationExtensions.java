package org.ow2.petals.component.framework.api.configuration;

import java.util.*;

import org.w3c.dom.Element;

/** Stand-in for the host framework's parameters: local name to text. */
public class ConfigurationExtensions extends HashMap<String, String> {

	public ConfigurationExtensions(List<Element> extensions) {
		for (Element extension : extensions) {
			put(extension.getLocalName(), extension.getTextContent());
		}
	}
}
