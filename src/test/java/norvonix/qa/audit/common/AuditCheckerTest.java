/*
 * Tests the checker against four rows recorded before each test: m1 at S1
 * (CONSUMER_INTERCEPT_BEFORE, with an indented payload and multicast-complete false), m1 at S2
 * before and after the provider intercept (the after row has index 1 and complete true), and m2 at
 * S1 (index 2). Each test builds a fresh checker from the audit service, so the recording must
 * happen first. Tests move the checker's cursor with searches and check the values read at it. The
 * log helper captures what printAll and generateAsserts write to the checker's log4j logger.
 */
package norvonix.qa.audit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;
import org.norvonix.bus.camel.audit.Auditor;

/**
 * Records rows through the audit service from {@link AuditConnector} and checks, logs and
 * generates asserts from them with {@link AuditChecker}.
 */
public class AuditCheckerTest {

    /**
     * The auditor that records the rows.
     */
    public static class TestAuditor implements Auditor {
    }

    /**
     * The service from the connector, filled by record and used again by tests that inspect or
     * refill the store.
     */
    private AuditService as;

    @Before
    public void record() throws Exception {
        as = AuditConnector.getAuditService();
        // Clearing first keeps rows left by an earlier test out of this test's count of four.
        as.clear();
        List<Class<? extends Auditor>> auditors = new ArrayList<Class<? extends Auditor>>();
        auditors.add(TestAuditor.class);
        // Set before the steps below, which are all added under TestAuditor.
        as.setAuditors(auditors);
        Properties p = row("m1", "S1", 0);
        // Leading, trailing and inner indentation let the get and generateAsserts tests show
        // line-by-line trimming.
        p.put("payload", "  <a>\n    <b/>\n  </a> ");
        // A Boolean, not a string, which is what assertMulticastComplete(false) is compared
        // against.
        p.put("CamelMulticastComplete", false);
        as.addStep(TestAuditor.class, AuditStep.CONSUMER_INTERCEPT_BEFORE, p);
        as.addStep(TestAuditor.class, AuditStep.PROVIDER_INTERCEPT_BEFORE, row("m1", "S2", 0));
        p = row("m1", "S2", 1);
        p.put("CamelMulticastComplete", true);
        as.addStep(TestAuditor.class, AuditStep.PROVIDER_INTERCEPT_AFTER, p);
        // Row 3 is the last row and the only m2 row, so a search that lands here leaves isEnd
        // true.
        as.addStep(TestAuditor.class, AuditStep.CONSUMER_INTERCEPT_BEFORE, row("m2", "S1", 2));
    }

    /**
     * The multicast index is stored as an Integer, so tests compare it with int literals.
     */
    private static Properties row(String messageId, String service, int multicastIndex) {
        Properties p = new Properties();
        p.put(AuditChecker.Property.MESSAGE_ID, messageId);
        p.put(AuditChecker.Property.SERVICE_NAME, service);
        p.put("CamelMulticastIndex", multicastIndex);
        return p;
    }

    /**
     * Each call builds a new checker over the rows the service holds at that moment.
     */
    private AuditChecker checker() throws Exception {
        return new AuditChecker(AuditConnector.getAuditService());
    }

    @Test
    public void rowsRecordedThroughTheServiceReachTheCheckerAndLeaveTheStoreEmpty() throws Exception {
        AuditChecker ac = checker();
        assertEquals(4, ac.getData().size());
        // Index 2 is the third row recorded, so getData keeps recording order.
        assertEquals(AuditStep.PROVIDER_INTERCEPT_AFTER, ac.getData().get(2).get(AuditChecker.Property.STEP_NAME));
        // Building the checker drains the service's store.
        assertTrue(as.getData().isEmpty());
    }

    @Test
    public void searchesLandOnTheRightRowFirstRowIncluded() throws Exception {
        AuditChecker ac = checker();
        // clones restart at the first row, whatever ac's position is
        AuditChecker base = ac.nextStep(AuditStep.CONSUMER_INTERCEPT_BEFORE).clone();
        // The first search from a new checker may match row 0 itself, while a repeat search starts
        // after the current row, so it lands on m2 at row 3.
        assertEquals("m1", ac.get(AuditChecker.Property.MESSAGE_ID));
        assertEquals("m2", ac.nextStep(AuditStep.CONSUMER_INTERCEPT_BEFORE).get(AuditChecker.Property.MESSAGE_ID));
        assertTrue(ac.isEnd());

        // From row 0 this skips row 1 (S2, but the wrong step) and lands on row 2, multicast index
        // 1.
        assertEquals(1, base.clone().nextStep("S2", AuditStep.PROVIDER_INTERCEPT_AFTER).get("CamelMulticastIndex"));
        // the row that nextService, nextMessage and nextMulticastPipeline land on is where the next
        // search starts, however many rows they passed
        assertEquals("S2", base.clone().nextService("S2").nextStep(AuditStep.PROVIDER_INTERCEPT_BEFORE).get(AuditChecker.Property.SERVICE_NAME));
        // nextMessage lands on m2's row, and the following search matches that same row, so the
        // index is 2.
        assertEquals(2, base.clone().nextMessage().nextStep(AuditStep.CONSUMER_INTERCEPT_BEFORE).get("CamelMulticastIndex"));
        // Row 2 is the only PROVIDER_INTERCEPT_AFTER row, so index 1 confirms where the search
        // ended.
        assertEquals(1, base.clone().nextMulticastPipeline().nextStep(AuditStep.PROVIDER_INTERCEPT_AFTER).get("CamelMulticastIndex"));
        // The first argument-less step lands on row 0 and the second on row 1.
        AuditChecker moved = base.clone().nextStep().nextStep();
        assertEquals(AuditStep.PROVIDER_INTERCEPT_BEFORE, moved.get(AuditChecker.Property.STEP_NAME));
        assertFalse(moved.isEnd());
        // The clone starts over, so it finds the m1 row that moved has already passed.
        assertEquals("m1", moved.clone().nextStep(AuditStep.CONSUMER_INTERCEPT_BEFORE).get(AuditChecker.Property.MESSAGE_ID));
    }

    @Test
    public void aSearchThatFindsNothingFailsAtTheNextGet() throws Exception {
        // No ERROR_HANDLING_BEFORE row exists, yet the search does not throw; the failure only
        // comes at the following get.
        final AuditChecker ac = checker().nextStep(AuditStep.ERROR_HANDLING_BEFORE);
        assertThrows(IndexOutOfBoundsException.class, () -> ac.get(AuditChecker.Property.SERVICE_NAME));
    }

    @Test
    public void assertionsPassOnTheRowAndFailOnAWrongValue() throws Exception {
        final AuditChecker ac = checker().nextStep(AuditStep.CONSUMER_INTERCEPT_BEFORE);
        // Each assertion returns the checker, so they chain; assertContains matches a substring
        // inside the indented payload.
        ac.assertService("S1").assertEquals("CamelMulticastIndex", 0).assertContains("payload", "<b/>")
                .assertMulticastComplete(false);
        // A wrong value throws AssertionError, the same type JUnit uses for a failure, so these
        // checks fail a test directly.
        assertThrows(AssertionError.class, () -> ac.assertService("S2"));
        assertThrows(AssertionError.class, () -> ac.assertEquals("CamelMulticastIndex", 1));
        assertThrows(AssertionError.class, () -> ac.assertContains("payload", "<c/>"));
        assertThrows(AssertionError.class, () -> ac.assertMulticastComplete(true));
    }

    @Test
    public void getTrimsStringValuesLineByLine() throws Exception {
        AuditChecker ac = checker().nextStep();
        // get trims each line, so "  <a>\n    <b/>\n  </a> " becomes "<a>\n<b/>\n</a>", while
        // getProperties returns the stored value unchanged.
        assertEquals("<a>\n<b/>\n</a>", ac.get("payload"));
        assertEquals("  <a>\n    <b/>\n  </a> ", ac.getProperties().get("payload"));
    }

    @Test
    public void printAllLogsEveryRowAndLeavesTheCursor() throws Exception {
        AuditChecker ac = checker();
        String log = log(ac, true);
        // Four STEP_NAME entries split the log into five parts, hence length - 1.
        assertEquals(4, log.split("key=STEP_NAME").length - 1);
        // printAll leaves the cursor at the start, so this search still lands on m1.
        assertEquals("m1", ac.nextStep(AuditStep.CONSUMER_INTERCEPT_BEFORE).get(AuditChecker.Property.MESSAGE_ID));

        log = log(ac, true);
        // Even after the cursor moves to row 0, printAll logs all four rows and not only those
        // after the cursor.
        assertEquals(4, log.split("key=STEP_NAME").length - 1);
        assertTrue(log.contains("key=STEP_NAME value=PROVIDER_INTERCEPT_AFTER"));
        assertEquals("m2", ac.nextStep(AuditStep.CONSUMER_INTERCEPT_BEFORE).get(AuditChecker.Property.MESSAGE_ID));
    }

    @Test
    public void generateAssertsLogsTheStepAndAssertionsOfEveryRow() throws Exception {
        AuditChecker ac = checker().nextStep(AuditStep.PROVIDER_INTERCEPT_BEFORE);
        String log = log(ac, false);
        // The checker sits on row 1, yet a nextStep line is generated for all four rows.
        assertEquals(4, log.split("\tac\\.nextStep\\(").length - 1);
        // Rows 0 and 3 share this step, which is written with the enum's fully qualified name.
        assertEquals(2, log.split("ac\\.nextStep\\(norvonix\\.qa\\.audit\\.common\\.AuditStep\\.CONSUMER_INTERCEPT_BEFORE\\);").length - 1);
        assertEquals(2, log.split("ac\\.assertService\\(\"S2\"\\);").length - 1);
        // The payload is asserted in its line-trimmed form, with newlines written as \n escapes.
        assertTrue(log.contains("ac.assertEquals(\"payload\", \"<a>\\n<b/>\\n</a>\");"));
        assertTrue(log.contains("ac.assertEquals(\"CamelMulticastIndex\", 2);"));
        assertTrue(log.contains("ac.assertEquals(\"CamelMulticastComplete\", true);"));
        // Message ids never appear in the generated asserts.
        assertFalse(log.contains("m1"));
        // generateAsserts leaves the cursor on row 1, so the next step is row 2.
        assertEquals(AuditStep.PROVIDER_INTERCEPT_AFTER, ac.nextStep().get(AuditChecker.Property.STEP_NAME));
    }

    @Test
    public void printAllAndGenerateAssertsIncludeASingleRow() throws Exception {
        // The store holds only this one row when the checker is built, so both outputs must
        // include a lone row rather than skip it.
        as.clear();
        as.addStep(TestAuditor.class, AuditStep.CONSUMER_INTERCEPT_BEFORE, row("m1", "S1", 0));
        AuditChecker ac = checker();
        assertEquals(1, log(ac, true).split("key=STEP_NAME").length - 1);
        assertEquals(1, log(ac, false).split("\tac\\.nextStep\\(").length - 1);
    }

    /**
     * Runs printAll or generateAsserts and returns what they log.
     */
    private static String log(AuditChecker ac, boolean printAll) {
        StringWriter out = new StringWriter();
        // SimpleLayout writes each message as plain text, so the key=value pairs can be counted
        // with split.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
        // The appender goes on the AuditChecker class logger, the logger whose output this helper
        // captures.
        Logger logger = Logger.getLogger(AuditChecker.class);
        logger.addAppender(appender);
        try {
            if (printAll) {
                ac.printAll();
            } else {
                ac.generateAsserts();
            }
        } finally {
            // Removing the appender in finally stops later tests from writing into this writer
            // even if the call throws.
            logger.removeAppender(appender);
        }
        return out.toString();
    }
}
