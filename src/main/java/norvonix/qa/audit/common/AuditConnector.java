/*
 * Builds a JNDI environment once, in a static initializer, and uses it to look up the remote audit
 * service bean; each getAuditService call opens a new InitialContext from those shared properties.
 */
package norvonix.qa.audit.common;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Connector to the remote audit service.
 */
public class AuditConnector {    
    
    public final static String user="soauser";
    private final static String passwd="PASSWORD_PLACEHOLDER";
    private final static Properties props;
    
    static {
        props = new Properties();
        
        props.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.remote.client.InitialContextFactory");
        props.put(Context.PROVIDER_URL, "remote://localhost:4447");
        props.put(Context.SECURITY_PRINCIPAL, user);
        props.put(Context.SECURITY_CREDENTIALS, passwd);
        // allow invocation on remote ejbs.
        props.put("jboss.naming.client.ejb.context", true);
    }
    
    /**
     * Gets remotely the audit service.
     * @return {@code AuditService}
     * @throws NamingException
     */
    public static AuditService getAuditService() throws NamingException{
        Context context = new InitialContext(props);
        // The name joins the module name with the bean name, and the remote interface follows the
        // '!'; the returned proxy is cast to AuditService.
        return (AuditService) context.lookup("soa-integration-qa-audit-service-1.0" +
                "/" + "AuditService!norvonix.qa.audit.common.AuditService");
    }
}
