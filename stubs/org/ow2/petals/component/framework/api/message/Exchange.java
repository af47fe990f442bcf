package org.ow2.petals.component.framework.api.message;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;

import org.ow2.petals.component.framework.jbidescriptor.generated.Jbi;
import org.w3c.dom.Document;

/** Stand-in for the host framework's message exchange. */
public class Exchange {

	public static final String IN_ONLY = "http://www.w3.org/2004/08/wsdl/in-only";

	private final QName operation;

	private final String pattern;

	private final Document in;

	private Exception error;

	public Exchange(QName operation, String pattern, Source in) {
		this.operation = operation;
		this.pattern = pattern;
		this.in = Jbi.read(in);
	}

	public QName getOperation() {
		return operation;
	}

	public String getOperationName() {
		return operation.getLocalPart();
	}

	public String getPattern() {
		return pattern;
	}

	public boolean isInOnlyPattern() {
		return IN_ONLY.equals(pattern);
	}

	public boolean isRobustInOnlyPattern() {
		return "http://www.w3.org/2004/08/wsdl/robust-in-only".equals(pattern);
	}

	public Document getInMessageContentAsDocument() {
		return in;
	}

	public Exception getError() {
		return error;
	}

	public void setError(Exception error) {
		this.error = error;
	}
}
