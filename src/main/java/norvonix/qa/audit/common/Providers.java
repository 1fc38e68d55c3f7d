/*
 * Exposes the AuditService EJB, injected by its global JNDI name, as a CDI producer field.
 */
package norvonix.qa.audit.common;

import javax.ejb.EJB;
import javax.enterprise.inject.Produces;

public class Providers {
    /**
     * Produces the AuditService EJB.
     */
    @Produces
    @EJB(lookup="java:global/soa-integration-qa-audit-service-1.0-SNAPSHOT/AuditService")
    private static AuditService auditService;    
}
