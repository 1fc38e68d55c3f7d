package norvonix.qa.audit.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.Singleton;

import norvonix.qa.audit.common.AuditChecker;
import norvonix.qa.audit.common.AuditService;
import norvonix.qa.audit.common.AuditStep;
import org.norvonix.bus.camel.audit.Auditor;

/**
 * Stand-in for the audit service deployment (soa-integration-qa-audit-service-1.0-SNAPSHOT),
 * which is deployed in JBoss and is not run here. It keeps the rows in memory.
 */
@Singleton(name = "AuditService")
public class AuditServiceBean implements AuditService {

    /**
     * The auditors whose steps are recorded.
     */
    private List<Class<? extends Auditor>> auditors = new ArrayList<Class<? extends Auditor>>();

    /**
     * The recorded rows.
     */
    private final List<Properties> rows = new ArrayList<Properties>();

    @Override
    public synchronized void addStep(Class<? extends Auditor> audit, AuditStep step, Properties properties) {
        if (auditors.contains(audit)) {
            Properties row = new Properties();
            row.putAll(properties);
            row.put(AuditChecker.Property.STEP_NAME, step);
            rows.add(row);
        }
    }

    @Override
    public synchronized List<Properties> getData() {
        return new ArrayList<Properties>(rows);
    }

    @Override
    public synchronized void setAuditors(List<Class<? extends Auditor>> audits) {
        auditors = new ArrayList<Class<? extends Auditor>>(audits);
    }

    @Override
    public synchronized void clear() {
        rows.clear();
    }
}
