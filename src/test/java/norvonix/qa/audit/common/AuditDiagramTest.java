/*
 * Tests the HTML diagram drawn from rows that are recorded through the audit service and taken
 * over by a checker. Each test resets the service, registers DiagramAuditor, and adds rows that
 * each carry a message id, a service, a step and one key-value pair. The rows are then rendered
 * into a temporary file, which is read back. Assertions look for exact markup: numbered item divs,
 * highlighted XML, and jsPlumb connections between item numbers with their anchor pairs.
 * prettyFormat is also tested on its own.
 */
package norvonix.qa.audit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.norvonix.bus.camel.audit.Auditor;

/**
 * Draws rows recorded through the audit service with {@link AuditDiagram}.
 */
public class AuditDiagramTest {

    /**
     * The auditor that records the rows.
     */
    public static class DiagramAuditor implements Auditor {
    }

    /**
     * JUnit gives each test its own folder, so creating audit.html never clashes with an earlier
     * file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static AuditService auditService() throws Exception {
        AuditService as = AuditConnector.getAuditService();
        // Clears rows from other tests and registers DiagramAuditor so the rows added later are
        // recorded.
        as.clear();
        List<Class<? extends Auditor>> auditors = new ArrayList<Class<? extends Auditor>>();
        auditors.add(DiagramAuditor.class);
        as.setAuditors(auditors);
        return as;
    }

    /**
     * Each row holds just one extra key next to the id and service, so each drawn step shows one
     * value.
     */
    private static void add(AuditService as, String messageId, String service, AuditStep step, String key, String value) {
        Properties p = new Properties();
        p.put(AuditChecker.Property.MESSAGE_ID, messageId);
        p.put(AuditChecker.Property.SERVICE_NAME, service);
        p.put(key, value);
        as.addStep(DiagramAuditor.class, step, p);
    }

    @Test
    public void generateDrawsMessagesServicesStepsAndConnections() throws Exception {
        AuditService as = auditService();
        add(as, "m1", "{urn:x}Greet", AuditStep.CONSUMER_INTERCEPT_BEFORE, "payload", "<a><b>x</b></a>");
        add(as, "m1", "{urn:x}Greet", AuditStep.PROVIDER_CALLBACK_BEFORE, "note", "plain text");
        // m2's row is recorded between m1's callback before and after rows.
        add(as, "m2", "{urn:x}Inner", AuditStep.CONSUMER_INTERCEPT_BEFORE, "note", "inner");
        add(as, "m1", "{urn:x}Greet", AuditStep.PROVIDER_CALLBACK_AFTER, "note", "back");

        String html = draw(as);
        // one message row; the callback's message is drawn inside it, with no message box
        assertTrue(html.contains("id=\"item1\" style=\"width:200px;display: block;margin-bottom:50px;\"><b>Message</b>"));
        assertTrue(html.contains("id = m1"));
        assertFalse(html.contains("id = m2"));
        // Only one row div is drawn, so m2 gets no row of its own.
        assertEquals(1, html.split("<div class=\"row\">").length - 1);
        // Items are numbered in drawing order: the message is 1, Greet 2, its first step 3, Inner
        // 5 and the closing callback step 7.
        assertTrue(html.contains("<div class=\"item\" id=\"item2\">\n<b>Greet</b>"));
        assertTrue(html.contains("<div class=\"item\" id=\"item5\">\n<b>Inner</b>"));
        // Service names are drawn without their {namespace} prefix.
        assertFalse(html.contains("urn:x"));
        assertTrue(html.contains("<div class=\"inneritem\" id=\"item3\">\n<b>CONSUMER_INTERCEPT_BEFORE</b>"));
        assertTrue(html.contains("<div class=\"inneritem\" id=\"item7\">\n<b>PROVIDER_CALLBACK_AFTER</b>"));
        // the XML payload re-indented, escaped and highlighted; a plain value kept as it is
        assertTrue(html.contains("\n  <span style=\"color:green;\">&lt;<span style=\"color:blue\">b</span>&gt;</span>x"));
        // The payload's markup never appears unescaped.
        assertFalse(html.contains("<b>x</b>"));
        assertTrue(html.contains("note:<pre style=\"overflow:auto;padding:0px;margin:0px;\">plain text</pre>"));
        // message to service, first step, callback out to the inner service and back
        assertConnection(html, 1, 2, "RightMiddle", "TopCenter");
        assertConnection(html, 2, 3, "TopCenter", "TopCenter");
        assertConnection(html, 3, 4, "BottomCenter", "TopCenter");
        assertConnection(html, 4, 5, "RightMiddle", "TopCenter");
        assertConnection(html, 6, 7, "BottomCenter", "RightMiddle");
        // Six connections in all: the five asserted above and one more.
        assertEquals(6, html.split("jsPlumb\\.connect\\(").length - 1);
    }

    @Test
    public void generateKeepsANamespaceUriInsideItsScriptStringAndEndsOnAnOpenCallback() throws Exception {
        AuditService as = auditService();
        // The namespace value contains single quotes; the check below expects each one
        // backslash-escaped inside the single-quoted onmouseover script string.
        add(as, "m1", "S", AuditStep.CONSUMER_INTERCEPT_BEFORE, "payload", "<p:a xmlns:p=\"urn:x'+alert(1)+'\"/>");
        add(as, "m1", "S", AuditStep.PROVIDER_CALLBACK_BEFORE, "note", "no answer");

        String html = draw(as);
        assertTrue(html.contains("onmouseover=\"this.title = 'urn:x\\'+alert(1)+\\''\""));
        // With no PROVIDER_CALLBACK_AFTER row the drawing ends on the open callback, item 4, which
        // is still connected from item 3.
        assertConnection(html, 3, 4, "BottomCenter", "TopCenter");
    }

    /**
     * Draws the recorded rows, as a test does, and returns the page.
     */
    private String draw(AuditService as) throws Exception {
        File page = folder.newFile("audit.html");
        // getData on a new checker supplies the rows that the service held.
        new AuditDiagram().generate(new AuditChecker(as).getData(), page);
        return new String(Files.readAllBytes(page.toPath()), "UTF-8");
    }

    /**
     * Builds the exact connect-options text, so spacing and quotes must match the page; the text
     * also serves as the failure message.
     */
    private static void assertConnection(String html, int source, int target, String from, String to) {
        String connection = "source: $('#item" + source + "'),target: $('#item" + target + "'),anchors: [\""
                + from + "\", \"" + to + "\" ]";
        assertTrue(connection, html.contains(connection));
    }

    @Test
    public void prettyFormatReindentsXmlAndGivesNullForOtherText() {
        // An indent of 4 puts four spaces before the nested element, while input that is not
        // well-formed XML, such as an unclosed <a>, gives null.
        assertTrue(AuditDiagram.prettyFormat("<a><b/></a>", 4).contains("<a>\n    <b/>\n</a>"));
        assertNull(AuditDiagram.prettyFormat("<a>", 2));
    }
}
