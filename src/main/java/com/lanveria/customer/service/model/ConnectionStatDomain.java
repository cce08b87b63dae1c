package com.lanveria.customer.service.model;

/** A connection record to report; the record is built from the session when it is sent. */
public class ConnectionStatDomain {
}
