package com.ebmwebsourcing.wsstar.addressing.definition.api;

/** Stand-in for the WS-Addressing library's error. */
public class WSAddressingException extends RuntimeException {
}
