package norvonix.qa.audit.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Renders audit rows as an HTML page with one row per message id, one box per service and one
 * inner box per step. jsPlumb draws arrows between elements whose ids are item1, item2 and so on.
 */
public class AuditDiagram {

    /**
     * Generates one service invocation diagram from one audit. One audit may
     * contain several service invocations due to the callback services.
     *
     * @param data The audit data is a list of Properties that contains all the
     * audit data.
     * @param path The path where the diagram will be stored.
     */
    public void generate(List<Properties> data, File path) {
        String html = "<html>"
                + "<head>"
                + "<script type=\"text/javascript\" src=\"http://ajax.googleapis.com/ajax/libs/jquery/1.8.1/jquery.min.js\"></script>"
                + "<script type=\"text/javascript\""
                + "src=\"http://ajax.googleapis.com/ajax/libs/jqueryui/1.8.23/jquery-ui.min.js\"></script>"
                + "<script type=\"text/javascript\" src=\"../lib/jquery.jsPlumb-1.3.16-all-min.js \"></script>"
                + "<style>"
                + "body {"
                + "width: 3000px;"
                + "font-size:12px;"
                + "}"
                + ".item {"
                + "width: 400px;"
                + "background-color: #fafafa;"
                + "border: 1px solid #a0a0a0;"
                + "display: inline-block;"
                + "padding: 10px;"
                + "margin-right: 250px;"
                + "}"
                + ".inneritem {"
                + "background-color: #fafafa;"
                + "border: 1px solid #a0a0a0;"
                + "padding: 0px;"
                + "text-align:left;"
                + "margin-top:30px;"
                + "}"
                + ".row {"
                + "margin: 20px 0px 20px 0px;"
                + "}"
                + "</style>"
                + "<script type=\"text/javascript\">";

        String js = "jsPlumb.bind(\"ready\", function() {"
                + "jsPlumb.importDefaults({"
                + "Anchors: [ \"TopCenter\" ],"
                + "Endpoint : [\"Dot\", { radius: 2 }],"
                + "HoverPaintStyle : {strokeStyle: \"#42a62c\", lineWidth: 1 },"
                + "ConnectionOverlays : ["
                + "[\"Arrow\", {"
                + "location: 1,"
                + "id: \"arrow\","
                + "length: 15,"
                + "foldback: 0.5"
                + "}]"
                + "]"
                + "});";

        String body = "<body>";
        // This is the next element id. Each box takes the current value and increments it, so a
        // connection recorded just before a box is built points at itemid, and the previous box is
        // itemid-1.
        int itemid = 1;
        // contains mapping message_id<->enpoint_name<->content
        LinkedHashMap<String, LinkedHashMap<String, String>> rows = new LinkedHashMap<String, LinkedHashMap<String, String>>();
        // hash map that stores information whethera step has an inner message sequence
        // map <message_id<->true/false
        HashMap<String, Boolean> innerCall = new HashMap<String, Boolean>();

        // source item
        AuditStep lastStep = null;
        // source message
        String lastMessageId = null;

        // source list of connections
        List<Integer> sources = new ArrayList<Integer>();
        // target list of connections
        List<Integer> targets = new ArrayList<Integer>();
        // type of connections destination/message/call/callback
        List<Integer> type = new ArrayList<Integer>();

        for (int i = 0; i < data.size(); i++) {
            Properties prop = data.get(i);
            Iterator<Object> keys = prop.keySet().iterator();
            // parse the base properties
            String mid;
            String sn;
            AuditStep as;

            // this flag indicates the first message sequence (non message call)
            boolean first = true;

            // parse the message id and service
            mid = (String) prop.get(AuditChecker.Property.MESSAGE_ID);
            sn = (String) prop.get(AuditChecker.Property.SERVICE_NAME);
            as = (AuditStep) prop.get(AuditChecker.Property.STEP_NAME);

            // create message wrap only in case the message sequence wasn't
            // invoked as inner one
            if (!rows.containsKey(mid)) {
                // create the message html string
                String b = "";

                boolean ic;
                // The assignment sits inside the condition. ic is true unless the previous step
                // was PROVIDER_CALLBACK_BEFORE, and it is also true for the first row, where
                // lastStep is null. False means a callback started this message and it is drawn
                // inside the current row.
                if (ic = (lastStep != AuditStep.PROVIDER_CALLBACK_BEFORE)) {

                    // create the message block - row
                    b = "<div class=\"row\">\n";
                    b += "<div class=\"item\" id=\"item" + itemid + "\" style=\"width:200px;display: block;margin-bottom:50px;\"><b>Message</b><div style=\"text-align:center\">\n";
                    b += "<br/>id = " + mid + "</div></div>";
                    itemid++;

                    // add first relation in the new message sequence
                    sources.add(itemid - 1);
                    // Arrow from the message box just built to the service box that takes the next
                    // id.
                    targets.add(itemid);
                    type.add(2);

                } else {
                    // add first relation in an inner message sequence,
                    // its source was added by the PROVIDER_CALLBACK_BEFORE step
                    targets.add(itemid);
                    type.add(2);
                }

                // we have reached the end of an inner message call, mark it
                if (lastMessageId != null) {
                    // Records for the previous message whether the new one started from its
                    // callback. A true value keeps that row's div open when the rows are written.
                    innerCall.put(lastMessageId, !ic);
                }

                // Start the service. Create msg entry.
                LinkedHashMap<String, String> service = new LinkedHashMap<String, String>();
                rows.put(mid, service);

                b += "<div class=\"item\" id=\"item" + itemid + "\">\n";
                itemid++;
                // Strips the QName namespace, so "{urn:x}Greet" gives "Greet". Without '}',
                // lastIndexOf returns -1 and the whole name is kept. A null service name throws
                // NullPointerException.
                b += "<b>" + sn.substring(sn.lastIndexOf('}') + 1) + "</b><div style=\"text-align:center\">\n";
                service.put(sn, b);
                
            } else // message is already created but the service not yet
            if (!rows.get(mid).containsKey(sn)) {

                // After a callback, this service box becomes the target of the source left pending
                // by the previous step.
                if (lastStep == AuditStep.PROVIDER_CALLBACK_BEFORE) {
                    // Start sub service. Update existing msg entry.
                    LinkedHashMap<String, String> service = rows.get(mid);

                    String b = "<div class=\"item\" id=\"item" + itemid + "\">\n";

                    targets.add(itemid);
                    type.add(2);

                    itemid++;
                    b += "<b>" + sn.substring(sn.lastIndexOf('}') + 1) + "</b><div style=\"text-align:center\">\n";
                    service.put(sn, b);
                } else {
                    // Start the next service. Update existing msg entry.
                    LinkedHashMap<String, String> service = rows.get(mid);

                    String b = "<div class=\"item\" id=\"item" + itemid + "\">\n";

                    itemid++;

                    b += "<b>" + sn.substring(sn.lastIndexOf('}') + 1) + "</b><div style=\"text-align:center\">\n";
                    service.put(sn, b);
                }
            } else {
                // message and endpoint is already created
                first = false;
            }

            // Add the relation to the diagram
            if (as != AuditStep.PROVIDER_CALLBACK_AFTER) {
                // Arrow from the previous box to the step box built below. Type 0 joins top to top
                // for the first step of a newly created service, and type 1 chains later steps
                // bottom to top.
                sources.add(itemid - 1);
                targets.add(itemid);
                if (first) {
                    type.add(0);
                } else {
                    type.add(1);
                }
            }

            // The source is this step's own box and the next row adds the matching target, so
            // sources briefly holds one more entry than targets.
            if (as == AuditStep.PROVIDER_CALLBACK_BEFORE) {
                // only the source is added here, the target is added by the next step
                sources.add(itemid);
            } else if (as == AuditStep.PROVIDER_CALLBACK_AFTER) {
                // The callback return ends at this step's box. When the previous step started the
                // callback, its pending source is reused.
                targets.add(itemid);
                
                if (lastStep == AuditStep.PROVIDER_CALLBACK_BEFORE) {
                    // draw inwards
                    type.add(1);
                } else {
                    // draw inwards
                    sources.add(itemid - 1);
                    type.add(3);
                }
            }

            // Create step entry.
            LinkedHashMap<String, String> service = rows.get(mid);
            String b = "<div class=\"inneritem\" id=\"item" + itemid + "\">\n";
            itemid++;
            b += "<b>" + as + "</b><br/>\n";
            // Each service's HTML accumulates in the map. The step div stays open while its
            // properties are appended and is closed at the end of the iteration.
            service.put(sn, service.get(sn) + b);


            while (keys.hasNext()) {
                Object key = keys.next();
                Object p = prop.get(key);
                if (key == AuditChecker.Property.MESSAGE_ID
                        || key == AuditChecker.Property.SERVICE_NAME
                        || key == AuditChecker.Property.STEP_NAME) {
                    continue;
                }
                // Properties rejects null values, so p is never null here. The value is formatted
                // and escaped first, then highlighted.
                service.put(sn, service.get(sn) + "<br/><hr/>" + key + ":" + prettyXmlString(escape(p.toString())) + "\n");
            }
            
            lastStep = as;
            lastMessageId = mid;
            service.put(sn, service.get(sn) + "</div>");
        }

        // write all messages
        // iterate rows
        Iterator<String> rkeys = rows.keySet().iterator();
        while (rkeys.hasNext()) {
            String rkey = rkeys.next();
            // iterate invoked services
            LinkedHashMap<String, String> s = rows.get(rkey);
            Iterator<String> skeys = s.keySet().iterator();
            while (skeys.hasNext()) {
                // write the nextEndPointName
                String key = skeys.next();
                // Closes the centred div and the box opened for each service.
                body += s.get(key) + "</div></div>";
            }

            // an inner message sequence follows, the row is closed after it
            if (innerCall.containsKey(rkey) && innerCall.get(rkey)) {
                continue;
            }

            body += "</div>";
        }

        // write all related relations between components. A last callback-before row leaves a
        // source without a target, which is not drawn.
        for (int i = 0; i < targets.size(); i++) {
            int src = sources.get(i);
            int target = targets.get(i);
            int t = type.get(i);
            js += "jsPlumb.connect({"
                    + "source: $('#item" + src + "'),"
                    + "target: $('#item" + target + "'),";

            // Anchor pairs by type: 0 is top to top, 1 is bottom to top, 2 is right side to top,
            // and 3 is bottom to right side.
            switch (t) {
                case 0:
                    js += "anchors: [\"TopCenter\", \"TopCenter\" ],";
                    break;
                case 1:
                    js += "anchors: [\"BottomCenter\", \"TopCenter\" ],";
                    break;
                case 2:
                    js += "anchors: [\"RightMiddle\", \"TopCenter\" ],";
                    break;
                case 3:
                    js += "anchors: [\"BottomCenter\", \"RightMiddle\" ],";
                    break;
            }

            js += "connector:[ \"Flowchart\" ],"
                    + "paintStyle: {strokeStyle: \"#000000\",lineWidth:1}"
                    + "});";
        }

        // html build
        html += js;
        // Closes the jsPlumb ready callback opened at the start of js.
        html += "});</script>" + "</head>";
        html += body;
        html += "</html>";


        // html output

        try (FileOutputStream out = new FileOutputStream(path)) {
            // Bytes use the platform default charset. Write errors are only printed, so the caller
            // gets no signal when the file is not written.
            out.write(html.getBytes());
        } catch (IOException ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Pretty xml content.
     * @param text The escaped xml content.
     * @return The highlighted content wrapped in a pre element.
     */
    private String prettyXmlString(String text) {
        // highlight xml tags
        text = text.replaceAll("(&lt;[^&: ]+:|&lt;)([^&? ]+)([^&?]+)?&gt;", "<span style=\"color:green;\">$1<span style=\"color:blue\">$2</span>$3&gt;</span>");

        // replace <a href> links where apply
        String xmlnsregex = " xmlns:?([^=]+)?=\"([^\"]+)\"";
        // The matcher keeps scanning the text as it was before this loop, so the link replacements
        // below do not shift its matches.
        Pattern pat = Pattern.compile(xmlnsregex);
        Matcher m = pat.matcher(text);
        while (m.find()) {
            String ns = m.group(1);
            // The URI goes into a quoted script string inside an event attribute, so ampersands are
            // escaped for the attribute, and backslashes and single quotes for the script string.
            String url = m.group(2).replace("&", "&amp;").replace("\\", "\\\\").replace("'", "\\'");
            String tagns = "&lt;(" + ns + ":[^&]+)";
            // A default namespace has no prefix, so this pattern links the name of the element
            // that declares xmlns. Its "&gt;" branch matches with a null group 1, which is skipped
            // below.
            if (ns == null) {
                tagns = "&lt;([^&]+)( xmlns)|&gt;";
            }

            Pattern elm = Pattern.compile(tagns);
            Matcher m2 = elm.matcher(text);
            while (m2.find()) {
                String tag = m2.group(1);
                if (tag != null) {
                    // String.replace changes every occurrence, so the same tag text elsewhere in
                    // the value is linked as well.
                    text = text.replace(tag, "<a href=\"#\" style=\"color: inherit;\" onmouseover=\"this.title = '" + url + "'\">" + tag + "</a>");
                }
            }
        }

        // remove xmlns's
        text = text.replaceAll(xmlnsregex, "");
        return "<pre style=\"overflow:auto;padding:0px;margin:0px;\">"+text+"</pre>";
    }

    /**
     * Reindents XML through an identity transform. Any failure, including input that is not
     * well-formed, prints a stack trace and returns null.
     */
    public static String prettyFormat(String input, int indent) {
        try {
            Source xmlInput = new StreamSource(new StringReader(input));
            StringWriter stringWriter = new StringWriter();
            StreamResult xmlOutput = new StreamResult(stringWriter);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            try {
                // An empty value permits no protocol at all for external DTDs and stylesheets.
                transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            } catch (IllegalArgumentException e) {
                // the factory doesn't support these attributes
            }
            // Factories that do not know "indent-number" throw IllegalArgumentException, and the
            // outer catch then returns null.
            transformerFactory.setAttribute("indent-number", indent);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlInput, xmlOutput);
            return xmlOutput.getWriter().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Escape the text content.
     * @param text The text to escape.
     * @return Escaped text.
     */
    private String escape(String text) {
        // Only text that may be XML is reformatted. When parsing fails, the original text is kept.
        if (text.contains("<")) {
            String pretty = prettyFormat(text, 2);
            if (pretty != null) {
                text = pretty;
            }
        }



        // Angle brackets are escaped so payloads show as text. prettyXmlString matches this &lt;
        // and &gt; form.
        text = text.replaceAll("<", "&lt;");
        text = text.replaceAll(">", "&gt;");
        // Each tab is shown as four non-breaking spaces.
        text = text.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");

        return text;
    }
}
