package norvonix.qa.audit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.enterprise.inject.spi.CDI;

import org.junit.Test;
import org.norvonix.bus.camel.audit.Auditor;

/**
 * Runs {@link Providers} in an embedded EJB + CDI container (OpenEJB).
 */
public class ProvidersTest {

    /**
     * The auditor that records the row.
     */
    public static class ContainerAuditor implements Auditor {
    }

    @Test
    public void producerHandsTheAuditServiceEjbToInjection() throws Exception {
        Properties props = new Properties();
        // names target/classes like the deployed service jar, so the bean is bound where Providers looks
        props.put("classes.moduleId", "soa-integration-qa-audit-service-1.0-SNAPSHOT");
        EJBContainer container = EJBContainer.createEJBContainer(props);
        try {
            AuditService as = CDI.current().select(AuditService.class).get();
            assertNotNull(as);
            List<Class<? extends Auditor>> auditors = new ArrayList<Class<? extends Auditor>>();
            auditors.add(ContainerAuditor.class);
            as.setAuditors(auditors);
            as.addStep(ContainerAuditor.class, AuditStep.SECURITY_BEFORE, new Properties());
            new AuditChecker(as).nextStep(AuditStep.SECURITY_BEFORE)
                    .assertEquals(AuditChecker.Property.STEP_NAME, AuditStep.SECURITY_BEFORE);
            assertEquals(0, as.getData().size());
        } finally {
            container.close();
        }
    }
}
