/*
 * Declares an empty domain type with no fields or methods.
 */
package com.parablu.pcbd.domain;

public class AuditHistory {

}
