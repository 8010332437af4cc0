/*
 * Delivers the SCXML chart's send actions to modality components. The part of the event name after
 * the colon picks a DOM node from the namelist. That node is serialized to indented XML without a
 * declaration, logged, and pushed to each modality the session context returns for the target.
 * HTTP modalities get the text on their response handler and are resumed; any other type receives
 * it over its ws connection.
 */
package ua.belriren.statemachine;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.scxml.EventDispatcher;
import org.w3c.dom.Node;

import ua.belriren.SessionContext;
import ua.belriren.Wlogger;

public class MMIEventDispatcher implements EventDispatcher {
    private SessionContext sc;
    
    public MMIEventDispatcher(SessionContext sc){
        this.sc=sc;
        
    }
    
    @Override
    public void cancel(String sendId) {
        
    }

    @Override
    public void send(String sendId, String target, String source, String event, Map namelist, Object data, long delay, List list) {
        // For mmi:startRequest the key is startRequest; an event name without a colon throws
        // ArrayIndexOutOfBoundsException here.
        Node xml = (Node)namelist.get(event.split(":")[1]);
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent width is set through a processor-specific property, because OutputKeys
            // defines no key for it.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource dSource = new DOMSource(xml);
            t.transform(dSource, result);
        } catch (Exception ex) {
            // A failed transform is logged and nothing is sent.
            Logger.getLogger(MMIEventDispatcher.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        String resp = sw.toString();
        System.out.println("--------------------------SEND------------------------------------");
        System.out.println(resp);
        System.out.println("MMI Lifecycle: " + event + "; SOURCE:IM; TARGET: "+ target);
        Wlogger.send(event,"IM",target);
        int retry=0;
        ArrayList<SessionContext.Modality > mod;
        // A second pass runs only when the first found no modality, and each pass ends with a 100
        // ms pause. A target that still has no modality after two tries gets nothing.
        do {                    
            mod = sc.getResponseForModality(target);
            System.out.println(".............."+mod.size());
            for (int i = 0; i < mod.size(); i++) {
                if(mod.get(i).modType == SessionContext.ModalityType.HTTP){
                    mod.get(i).respHandler.setResponse(resp);
                    // Resuming completes the suspended response through its ResponseHandlerS,
                    // which writes the text set just above.
                    mod.get(i).modResponse.resume();
                }else{
                    mod.get(i).ws.send(resp);
                }
            }
            retry++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(MMIEventDispatcher.class.getName()).log(Level.SEVERE, null, ex);
            }
        } while(mod.size() == 0 && retry<2);
    }
}
