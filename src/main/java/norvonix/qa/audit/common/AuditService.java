package norvonix.qa.audit.common;

import java.util.List;
import java.util.Properties;

import javax.ejb.Remote;

import org.norvonix.bus.camel.audit.Auditor;

/**
 * Remotely accessible service that is used to store the audit data in the remote JBOSS.
 */
@Remote
public interface AuditService {

    /**
     * Stores the audit step.
     * @param audit The audit itself.
     * @param step The step name.
     * @param properties The audit data.
     */
    public void addStep(
            Class<? extends Auditor> audit, 
            AuditStep step, 
            Properties properties);
    
    /**
     * Gets the audit data.
     * @return The audit data.
     */
    public List<Properties> getData();
    
    /**
     * Sets the audit providers where this service is needed.
     * @param audits The audit providers
     */
    public void setAuditors(List<Class<? extends Auditor>> audits);
    
    /**
     * Clears the audit data.
     */
    public void clear();
    
}
