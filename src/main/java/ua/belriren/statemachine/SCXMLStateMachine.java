/*
 * Runs one Apache Commons SCXML chart per session and feeds it MMI lifecycle messages. The
 * constructor parses the chart from the given path and wires the executor to an MMIEventDispatcher
 * bound to the session context and to an ExtELEvaluator using ScxmlFunctionMapper. It then turns
 * on super-step mode and starts the executor. Each incoming message element becomes a HashMap of
 * its mmi attributes plus an optional payload, fired as a call event named after the message.
 * Parse and executor errors are logged, not thrown.
 */
package ua.belriren.statemachine;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.scxml.SCXMLExecutor;
import org.apache.commons.scxml.TriggerEvent;
import org.apache.commons.scxml.env.SimpleErrorHandler;
import org.apache.commons.scxml.env.SimpleErrorReporter;
import org.apache.commons.scxml.env.jsp.ELContext;
import org.apache.commons.scxml.io.SCXMLParser;
import org.apache.commons.scxml.model.ModelException;
import org.apache.commons.scxml.model.SCXML;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ua.belriren.SessionContext;

public class SCXMLStateMachine {
    private SCXML doc = null;
    private SCXMLExecutor exec = null;
    private MMIEventDispatcher med;
    public SCXMLStateMachine(String path, SessionContext sc){
        try {
            // If parsing fails, the error is only logged and doc stays null, while the executor
            // below is still built with it.
            doc = SCXMLParser.parse(path, new SimpleErrorHandler(), null);
        } catch (IOException ex) {
            Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ModelException ex) {
            Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
        }
        med=new MMIEventDispatcher(sc);
        exec = new SCXMLExecutor(new ExtELEvaluator(new ScxmlFunctionMapper()), med, new SimpleErrorReporter());
        exec.setStateMachine(doc);
        // In super-step mode, each triggered event is processed until no eventless transition
        // remains enabled, and only then does the call return.
        exec.setSuperStep(true);
        
        ELContext ctx = new ELContext();
        exec.setRootContext(ctx);
        try {
            // Starting enters the initial configuration, so onentry sends may already reach the
            // dispatcher during construction.
            exec.go();
        } catch (ModelException ex) {
            Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    /**
     * Fires one event synchronously; any sends it causes go through MMIEventDispatcher, retry
     * pauses included, before this returns.
     */
    public void TriggerEvent(String evtName, int type,Object payloadData){
        TriggerEvent te = new TriggerEvent(evtName, type,payloadData);
        try {
            exec.triggerEvent(te);
        } catch (ModelException ex) {
            Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Same as the overload above, but with no payload.
     */
    public void TriggerEvent(String evtName, int type){
        TriggerEvent te = new TriggerEvent(evtName, type);
        try {
            exec.triggerEvent(te);
        } catch (ModelException ex) {
            Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public String getInitial(){
        return doc.getInitial();
    }
    
    /**
     * The initial state is set to the id init before resetting, so the chart restarts there
     * whatever initial state it was parsed with.
     */
    public void reset(){
        doc.setInitial("init");
        try {
            exec.reset();
        } catch (ModelException ex) {
            Logger.getLogger(SCXMLStateMachine.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    public void newContextRequestH(Element el){
        HashMap data = new HashMap(); 
        
        // getAttribute gives an empty string for a missing attribute, so these four keys are
        // always present.
        data.put("sourceMC",el.getAttribute("mmi:source"));
        data.put("target",el.getAttribute("mmi:target"));
        data.put("requestID",el.getAttribute("mmi:requestId"));
        data.put("context",el.getAttribute("mmi:context"));
        NodeList n = el.getElementsByTagName("mmi:data");
        // The first mmi:data element goes in as a DOM Node; without one, the data key is left out.
        if(n.getLength() > 0 )data.put("data",n.item(0));
        TriggerEvent("mmi:newContextRequest",TriggerEvent.CALL_EVENT,data);
    }
    
    public void startRequest(Element el){
        HashMap data = new HashMap(); 
        // _data is null when the message has no mmi:data, and in that case the text fallback below
        // is skipped.
        Element _data = (Element) el.getElementsByTagName("mmi:data").item(0);
        
        // Payload preference: the last emma:emma element, then the last speak element, then the
        // text of the first mmi:data. With none of them, no "data" key is put.
        Node n=null;
        // The list is queried again on every pass; with two emma:emma elements, n ends on the
        // second.
        for (int i = 0; i < el.getElementsByTagName("emma:emma").getLength(); i++) {
            if (el.getElementsByTagName("emma:emma").item(i).getNodeType()==Node.ELEMENT_NODE)
                n= el.getElementsByTagName("emma:emma").item(i);
        }
        if (n==null) {
            for (int i = 0; i < el.getElementsByTagName("speak").getLength(); i++) {
                if (el.getElementsByTagName("speak").item(i).getNodeType()==Node.ELEMENT_NODE)
                    n= el.getElementsByTagName("speak").item(i);
            }
        }
        // A matched element is stored as a DOM Node but the fallback as a String, so chart
        // expressions may receive either type.
        if (n!=null) data.put("data",n);
        else if (_data!=null)
            data.put("data",_data.getTextContent());
            
        data.put("sourceMC",el.getAttribute("mmi:source"));
        data.put("target",el.getAttribute("mmi:target"));
        data.put("requestID",el.getAttribute("mmi:requestId"));
        data.put("context",el.getAttribute("mmi:context"));
        TriggerEvent("mmi:startRequest",TriggerEvent.CALL_EVENT,data);
    }
    
    public void extensionNotification(Element el){
        HashMap data = new HashMap(); 
        
        data.put("sourceMC",el.getAttribute("mmi:source"));       
        data.put("name",el.getAttribute("mmi:name"));
        
        // With no mmi:data, item(0) is null and data maps to null, whereas startRequest leaves the
        // key out.
        Element _data = (Element) el.getElementsByTagName("mmi:data").item(0);
        data.put("data",_data );  
        
        data.put("target",el.getAttribute("mmi:target"));
        data.put("requestID",el.getAttribute("mmi:requestId"));
        data.put("context",el.getAttribute("mmi:context"));
        
        TriggerEvent("mmi:extensionNotification",TriggerEvent.CALL_EVENT,data);
    }
    
    /**
     * Only the routing attributes are passed on; any payload in the element is dropped.
     */
    public void doneNotification(Element el){
        HashMap data = new HashMap(); 
        data.put("sourceMC",el.getAttribute("mmi:source"));     
        data.put("target",el.getAttribute("mmi:target"));
        data.put("requestID",el.getAttribute("mmi:requestId"));
        data.put("context",el.getAttribute("mmi:context"));
        TriggerEvent("mmi:doneNotification",TriggerEvent.CALL_EVENT,data);
    }
}
