package org.ow2.petals.component.framework.api.exception;

/** Stand-in for the host framework's service unit error. */
public class PEtALSCDKException extends Exception {
}
