package org.norvonix.bus.camel.audit;

/**
 * Stand-in for the service bus's auditor type, which is not run here. The library only names
 * auditor classes, so the type is empty.
 */
public interface Auditor {
}
