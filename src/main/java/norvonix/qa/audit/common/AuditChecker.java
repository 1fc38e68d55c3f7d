package norvonix.qa.audit.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * Walks through the audit data and asserts its content.
 */
public class AuditChecker {
    
    /**
     * audit properties enum
     */
    public enum Property {

        /**
         * {@link AuditStep} of this step.
         */
        STEP_NAME,
        /**
         * The name of the service that is audited.
         */
        SERVICE_NAME,
        /**
         * The message id.
         */
        MESSAGE_ID
    }
    /**
     * Audit data from the remote server.
     */
    private List<Properties> data;
    
    /**
     * The position/row of the audit data that is checked.
     */
    private int pos = 0;
    
    /**
     * The private constructor.
     */
    private AuditChecker() {
    }

    /**
     * The ctor.
     *
     * @param as The remote audit service instance.
     */
    public AuditChecker(AuditService as) {
        // Fetch before clearing. The remote store is emptied right after, so this list is the only
        // record of what was audited, and the next checker starts from new records.
        data = as.getData();

        // apply cleanup
        as.clear();
    }
    
    /**
     * First iteration flag.
     */
    private boolean first = true;

    /**
     * Go to the next row. Set first =false
     */
    private void next() {
        if (first) {
            first = false;
        } else {
            // Once the flag is used, every search advances at least one row before testing, so the
            // current row is not matched again. Calling the same search twice finds the second
            // occurrence.
            pos++;
        }
    }

    @Override
    public AuditChecker clone() {
        AuditChecker clone = new AuditChecker();

        // ArrayList.clone is shallow, so both checkers share the same Properties rows. This throws
        // ClassCastException if data is not an ArrayList. The clone's cursor restarts at 0
        // whatever this checker's position is.
        clone.data = (List<Properties>) ((ArrayList) data).clone();
        clone.pos = 0;

        return clone;
    }

    /**
     * Search for {@code step} audit record.
     *
     * @param step The step to search for.
     * @return The pointer to the step.
     */
    public AuditChecker nextStep(AuditStep step) {
        // we are interested in future steps so move from the current position
        next();

        // When no row matches, the loop leaves pos at data.size() and the next get or assert
        // throws IndexOutOfBoundsException. A failed search therefore surfaces at the following
        // check, not here.
        while (pos < data.size()) {
            // Comparing by name() matches whether the row holds the step as an AuditStep or as its
            // name string. A row without STEP_NAME throws NullPointerException.
            if (get(Property.STEP_NAME).toString().equals(step.name())) {
                return this;
            }
            next();
        }
        return this;
    }

    /**
     * Search for {@code service} and {@code step} audit record.
     *
     * @param service The service of the step.
     * @param step The step to search for.
     * @return The pointer to the step.
     */
    public AuditChecker nextStep(String service, AuditStep step) {
        // we are interested in future steps so move from the current position
        next();

        while (pos < data.size()) {
            // Step and service must both match in the same row. The service name is compared after
            // get() has trimmed each line.
            if (get(Property.STEP_NAME).toString().equals(step.name())
                    && get(Property.SERVICE_NAME).toString().equals(service)) {
                return this;
            }
            next();
        }
        return this;
    }

    /**
     * Search for {@code service} rows.
     *
     * @param service The service we are interested in.
     * @return The pointer to the data.
     */
    public AuditChecker nextService(String service) {
        // move from the current position
        next();
        
        // reset the first iteration flag, so that the next search starts at the row found
        first = true;

        while (pos < data.size()) {
            // Stops at the next row of this service, even one directly after the current row. It
            // does not skip past a run of rows for the same service.
            if (get(Property.SERVICE_NAME).toString().equals(service)) {
                return this;
            }
            pos++;
        }
        return this;
    }

    /**
     * Search for the next multicast pipeline id.
     * @return The pointer to the data.
     */
    public AuditChecker nextMulticastPipeline(){
        // The index is read before moving, so the search stops at the first later row whose index
        // differs. If the current row has no index, the very next row is returned. A value that is
        // not an Integer throws ClassCastException.
        Integer multicast=(Integer)get("CamelMulticastIndex");
        // move from the current position
        next();
        
        // reset the first iteration flag, so that the next search starts at the row found
        first = true;
        
        while (pos < data.size()) {
            Integer nextMulticast=(Integer)get("CamelMulticastIndex");
            if (multicast==null || !multicast.equals(nextMulticast)) {
                return this;
            }
            pos++;            
        }
        return this;        
    }
    
    /**
     * Searches till the new message id is reached.
     * @return The pointer to the data.
     */
    public AuditChecker nextMessage(){
        // The current row must have a MESSAGE_ID, otherwise the comparison below throws
        // NullPointerException.
        String messageId=(String)get(AuditChecker.Property.MESSAGE_ID);
        // move from the current position
        next();
        
        // reset the first iteration flag, so that the next search starts at the row found
        first = true;
        
        while (pos < data.size()) {
            String nextMessageId=(String)get(AuditChecker.Property.MESSAGE_ID);
            if (!messageId.equals(nextMessageId)) {
                return this;
            }
            pos++;            
        }
        return this;
    }

    /**
     * Checks for the multicast state. The state is specified by
     * {@code complete}.
     *
     * @param complete The state to check.
     * @return The audit checker.
     */
    public AuditChecker assertMulticastComplete(boolean complete) {
        // A missing CamelMulticastComplete value throws NullPointerException on unboxing instead
        // of failing the assertion.
        Assert.assertTrue((Boolean) get("CamelMulticastComplete") == complete);
        return this;
    }

    /**
     * Assert the given service is in the current row.
     *
     * @param service The service name to check for.
     * @return The audit checker.
     */
    public AuditChecker assertService(String service) {
        // The expected name must equal the stored value after get() has trimmed each line.
        Assert.assertEquals(service, get(Property.SERVICE_NAME));
        return this;
    }

    /**
     * Assert the the value in the current row for the given key is correct.
     *
     * @param key The key od the value to check.
     * @param expected The expected value.
     * @return The audit checker.
     */
    public AuditChecker assertEquals(Object key, Object expected) {
        Assert.assertEquals(expected, get(key));
        return this;
    }
    
    /**
     * Assert the value in the current row for the given key contains the expected part.
     *
     * @param key The key od the value to check.
     * @param expected The expected part of the value.
     * @return The audit checker.
     */
    public AuditChecker assertContains(Object key, String expected) {
        // The value must be a String. Other types throw ClassCastException, and a missing key
        // throws NullPointerException, both before the assertion is evaluated.
        Assert.assertTrue(get(key)+" with key:"+key+" doesn't contain "+expected,((String)get(key)).contains(expected));
        return this;
    }

    /**
     * Moves to the next row.
     * @return the audit checker.
     */
    public AuditChecker nextStep() {
        next();
        return this;
    }

    /**
     * Gets the value for the given key
     * @param key The key to search for.
     * @return The value for the given key.
     */
    public Object get(Object key) {
        // pos must lie in 0..size-1. After a failed search it equals size, and this throws
        // IndexOutOfBoundsException.
        Object obj = data.get(pos).get(key);

        if (obj instanceof String) {
            String s = (String) obj;
            // String values are trimmed line by line so that multi-line payloads compare without
            // indentation: "  <a>\n    <b/>\n  </a> " becomes "<a>\n<b/>\n</a>". split drops
            // trailing empty lines, so "x\n\n" becomes "x".
            String lines[] = s.split("\n");
            s = "";
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                s += line.trim();
                
                if (i < lines.length-1) {
                    s += "\n";
                }
            }
            obj = s;
        }

        return obj;
    }

    /**
     * Get the properties of the current row.
     * @return The properties of the current row.
     */
    public Properties getProperties() {
        // Returns the stored row itself, so changes made through it are seen by later get calls.
        return data.get(pos);
    }

    /**
     * Get all the audit data.
     * @return All the audit data.
     */
    public List<Properties> getData() {
        return data;
    }
    
    /**
     * Indicates that we have reached the end of the audit data.
     * @return true if we are at the end of the audit data, false otherwise.
     */
    public boolean isEnd(){
        // True only on the last row. On empty data it is never true because size-1 is -1, and
        // after a failed search pos equals size. Loops on !isEnd() therefore need their own bounds
        // check.
        return data.size()-1==pos;
    }
    
    /**
     * prints all the content of a properties in consecutive rows.
     */
    public void printAll(){
        String log="\n\n";
        // The cursor is saved and restored so that logging does not change where the next search
        // starts.
        int tmp=pos;
        boolean tmpFirst=first;
        pos=0;
        first=true;
        
        // This guard is required because isEnd() is never true on empty data, and the loop below
        // would run past the end.
        if (data.size()==0) {
            log+="None audit data";
        }else{
            while(first || !isEnd()){
                nextStep();            
                Properties prop=getProperties();

                Iterator<Map.Entry<Object, Object>> iter = prop.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Object, Object> e = iter.next();

                    log+="key="+e.getKey()+" value="+e.getValue()+"\n";
                }

                log+="\n================================================================================\n";            
            }
        }        
        pos=tmp;        
        first=tmpFirst;
        Logger.getLogger(AuditChecker.class).info(log+"\n\n");
    }
    
    /**
     * Generates all the checks for all audit data.
     */
    public void generateAsserts(){
        // Builds Java test source, one nextStep call per row followed by assertions on that row's
        // values, and logs it for copying.
        String log="============================copy the following code!============================\n";
        log+="=\n";
        log+="/**\n";
        log+="If you need to skip some parts, use any of next methods (nextMessage, nextService, nextStep, ...).\n";        
        log+="If you need to check only part of content, use assertContains() method.\n";
        log+="*/\n\n";
        
        log+="AuditChecker ac = audit();\n";
        int tmp=pos;
        boolean tmpFirst=first;
        pos=0;
        first=true;
        
        if (data.size()!=0) {
            while(first || !isEnd()){
                nextStep();
                // '$' in a nested class name becomes '.' so the generated code names it as source
                // does, for example AuditChecker$Property becomes AuditChecker.Property.
                log+="\n\tac.nextStep("+get(AuditChecker.Property.STEP_NAME).
                        getClass().
                        getName().replace('$', '.')+
                        "."+
                        get(AuditChecker.Property.STEP_NAME)+");\n";
                Properties prop=getProperties();

                Iterator<Map.Entry<Object, Object>> iter = prop.entrySet().iterator();
                // Properties iterate in hash order. Assertions met before SERVICE_NAME are
                // buffered here and emitted right after assertService. If a row has no
                // SERVICE_NAME, its buffered assertions are dropped.
                String waitForService="";
                boolean wasService=false;
                while (iter.hasNext()) {
                    Map.Entry<Object, Object> e = iter.next();
                    
                    // skip step
                    if (e.getKey() instanceof Property && 
                            (e.getKey()==Property.STEP_NAME || e.getKey()==Property.MESSAGE_ID)
                            ||
                        e.getKey() instanceof String && e.getKey().equals("CamelCorrelationId"))
                    {
                        // The step is already emitted as the nextStep call. Message and
                        // correlation ids get no generated assertion.
                        continue;
                    }
                    if (e.getKey() instanceof Property && e.getKey()==Property.SERVICE_NAME) {
                        log+= "\t\tac.assertService(\""+e.getValue().toString().replaceAll("\n", "")+"\");"+waitForService;
                        wasService=true;
                        continue;
                    } else if(e.getValue() instanceof Enum){
                        String assertion="\n\t\tac.assertEquals("+
                                e.getKey().getClass().getName().replace('$', '.')+
                                "."+e.getKey()+", "+
                                e.getValue().getClass().getName().replace('$', '.')+
                                "."+e.getValue()+
                                ");";                        
                        if (wasService) {                            
                            log+=assertion;
                        } else {
                            waitForService+=assertion;
                        }                        
                        continue; 
                    } else if(e.getKey() instanceof String){
                        Object v=get(e.getKey());
                        if (v instanceof String) {
                            // Newlines and double quotes are escaped for use inside the generated
                            // string literal.
                            v="\""+(((String)v).replace("\n", "\\n").replace("\"", "\\\""))+"\"";
                        }
                        String assertion="\n\t\tac.assertEquals(\""+e.getKey()+"\", "+v+");";                        
                        if (wasService) {                            
                            log+=assertion;
                        } else {
                            waitForService+=assertion;
                        }
                        continue;
                    }
                    
                    // Keys reaching here are neither Property nor String. Values that are not
                    // Strings are written through toString, so an Integer 2 becomes 2.
                    Object v=get(e.getKey());
                    if (v instanceof String) {
                        v="\""+(((String)v).replace("\n", "\\n").replace("\"", "\\\""))+"\"";
                    }
                    String assertion="\n\t\tac.assertEquals("+
                                e.getKey().getClass().getName().replace('$', '.')+
                                "."+e.getKey()+", "+v+");";                    
                    if (wasService) {                            
                        log+=assertion;
                    } else {
                        waitForService+=assertion;
                    }                    
                }
            }
        }        
        // The cursor is restored so that generating asserts leaves the search position unchanged.
        pos=tmp;        
        first=tmpFirst;
        Logger.getLogger(AuditChecker.class).info("\n=\n"+log+"\n");        
    }
   
}
