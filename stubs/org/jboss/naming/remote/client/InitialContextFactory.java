package org.jboss.naming.remote.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;

import norvonix.qa.audit.service.AuditServiceBean;

/**
 * Stand-in for JBoss's remote naming client, which is not run here. Its context resolves the
 * audit service deployment's remote name to the one audit service of this JVM.
 */
public class InitialContextFactory implements javax.naming.spi.InitialContextFactory {

    /**
     * The name that AuditConnector looks up.
     */
    private static final String AUDIT_SERVICE_NAME =
            "soa-integration-qa-audit-service-1.0/AuditService!norvonix.qa.audit.common.AuditService";

    /**
     * The one audit service of this JVM.
     */
    private static final AuditServiceBean AUDIT_SERVICE = new AuditServiceBean();

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        // Only lookup(String) and close() are answered.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                if (method.getName().equals("close")) {
                    return null;
                }
                if (method.getName().equals("lookup") && args[0] instanceof String) {
                    if (AUDIT_SERVICE_NAME.equals(args[0])) {
                        return AUDIT_SERVICE;
                    }
                    throw new NameNotFoundException((String) args[0]);
                }
                throw new OperationNotSupportedException(method.getName());
            }
        };
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
                new Class<?>[] {Context.class}, handler);
    }
}
