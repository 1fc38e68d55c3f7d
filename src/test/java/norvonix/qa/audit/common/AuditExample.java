package norvonix.qa.audit.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.norvonix.bus.camel.audit.Auditor;

/**
 * Example: the bus records a few steps, then a test checks, logs and draws them.
 */
public class AuditExample {

    /**
     * The bus's auditor in this example.
     */
    public static class ExampleAuditor implements Auditor {
    }

    /**
     * Runs the example.
     *
     * @param args The path of the HTML diagram to write.
     * @throws Exception when the audit service can't be looked up.
     */
    public static void main(String[] args) throws Exception {
        AuditService as = AuditConnector.getAuditService();

        // the bus's part
        List<Class<? extends Auditor>> auditors = new ArrayList<Class<? extends Auditor>>();
        auditors.add(ExampleAuditor.class);
        as.setAuditors(auditors);
        as.addStep(ExampleAuditor.class, AuditStep.CONSUMER_INTERCEPT_BEFORE,
                row("m1", "{urn:shop}OrderService", "payload", "<order><item id=\"1\">book</item></order>"));
        as.addStep(ExampleAuditor.class, AuditStep.PROVIDER_INTERCEPT_BEFORE,
                row("m1", "{urn:shop}StockService", "CamelHttpMethod", "POST"));
        as.addStep(ExampleAuditor.class, AuditStep.PROVIDER_CALLBACK_BEFORE,
                row("m1", "{urn:shop}StockService", "callback", "reserve"));
        as.addStep(ExampleAuditor.class, AuditStep.CONSUMER_INTERCEPT_BEFORE,
                row("m2", "{urn:shop}ReserveService", "callback", "reserve"));
        as.addStep(ExampleAuditor.class, AuditStep.PROVIDER_CALLBACK_AFTER,
                row("m1", "{urn:shop}StockService", "reserved", "true"));

        // the test's part
        AuditChecker ac = new AuditChecker(as);
        ac.nextStep(AuditStep.CONSUMER_INTERCEPT_BEFORE)
                .assertService("{urn:shop}OrderService")
                .assertContains("payload", "book");
        ac.nextStep("{urn:shop}StockService", AuditStep.PROVIDER_CALLBACK_BEFORE)
                .assertEquals("callback", "reserve");
        ac.nextMessage().assertService("{urn:shop}ReserveService");
        ac.printAll();
        ac.generateAsserts();
        new AuditDiagram().generate(ac.getData(), new File(args[0]));
    }

    private static Properties row(String messageId, String service, String key, String value) {
        Properties p = new Properties();
        p.put(AuditChecker.Property.MESSAGE_ID, messageId);
        p.put(AuditChecker.Property.SERVICE_NAME, service);
        p.put(key, value);
        return p;
    }
}
