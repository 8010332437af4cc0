/*
 * Supplies the EL functions that SCXML expressions call and builds the MMI lifecycle messages the
 * chart sends. resolveFunction maps a prefix and local name to one of the static methods here by
 * reflection. The mmi prefix covers id generation and the message builders, and any other prefix
 * covers DATA and JsonParse. Each builder returns the mmi:mmi root of a fresh DOM document holding
 * one lifecycle element, which MMIEventDispatcher later serializes. The remaining helpers read
 * values out of EMMA XML and JSON recognition results.
 */
package ua.belriren.statemachine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javanet.staxutils.SimpleNamespaceContext;

import javax.servlet.jsp.el.FunctionMapper;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds no state apart from the two static id counters.
 */
public class ScxmlFunctionMapper implements FunctionMapper {

    /**
     * Shared by every session in the JVM; each call returns the current value and then increments
     * it, so the first ids are ctx-1 and im-req-id-1.
     */
    private static int cxtId=1;
    private static int reqId=1;
    
    /**
     * The EL engine invokes the returned Method without an instance, so each target here must stay
     * public static.
     */
    @Override
    public Method resolveFunction(String prefix, String localName) {
        try {
            // Names are looked up only within their prefix group, so for instance mmi:DATA
            // resolves to nothing.
            if(prefix.equals("mmi")){
                if(localName.equals("newContextId")) 
                    return ScxmlFunctionMapper.class.getMethod("newContextId");
                if(localName.equals("newContextResponse")) 
                    return ScxmlFunctionMapper.class.getMethod("newContextResponse",String.class, String.class,  String.class, String.class);
                if(localName.equals("newContextRequest")) 
                    return ScxmlFunctionMapper.class.getMethod("newContextRequest",String.class, String.class,  String.class, String.class);
                if(localName.equals("newExtensionNotification")) 
                    return ScxmlFunctionMapper.class.getMethod("newExtensionNotification",String.class, String.class,  String.class,String.class, String.class,  Object.class);
                if(localName.equals("newRequestId")) 
                    return ScxmlFunctionMapper.class.getMethod("newRequestId", String.class);
                if(localName.equals("newStartRequest")) 
                    return ScxmlFunctionMapper.class.getMethod("newStartRequest", String.class,String.class,String.class,String.class, String.class, Object.class);
                if(localName.equals("newStartResponse")) 
                    return ScxmlFunctionMapper.class.getMethod("newStartResponse", String.class,String.class,String.class,String.class);
            }else{
                // Any prefix other than mmi, including an empty one, reaches this group.
                if(localName.equals("DATA")) 
                    return ScxmlFunctionMapper.class.getMethod("DATA", Node.class,String.class  );
                // Like DATA, JsonParse resolves under whatever non-mmi prefix the expression uses.
                if(localName.equals("JsonParse")) 
                    return ScxmlFunctionMapper.class.getMethod("JsonParse", String.class,String.class  );
            }
            
        } catch (NoSuchMethodException ex) {
            System.out.println("fail2"+localName);
            Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            System.out.println("fail3");
            Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
        }  
        
        // Reached for every unmatched name as well as after a failed lookup.
        System.out.println("NO FUNCTION MAPPED");
        return null;
    }
    
    
    /* -------------------  HANDLES LIFECYCLE NOTIFICATIONS TO INTERACTION MANAGER  ------------------- */
    
    public static String newContextId(){
        // Returns ctx- followed by the counter, for example ctx-3 on the third call since the
        // class was loaded.
        return "ctx-"+cxtId++;
    }
    /**
     * contextId is ignored; request ids come from one counter shared across all contexts.
     */
    public static String newRequestId(String contextId){
        return "im-req-id-"+reqId++;
    }
    
    /**
     * mmi:target is filled from sourceMC and mmi:source from source, and mmi:status is fixed to
     * success.
     */
    public static Object newContextResponse(String contextId, String source, String sourceMC, String requestId){
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder  = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            // Every builder creates the same mmi:mmi root, with its namespace and version 1.0, and
            // then appends one lifecycle child.
            Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");
            rootElement.setAttribute ("xmlns:mmi","http://www.w3.org/2008/04/mmi-arch");
            rootElement.setAttribute ("mmi:version","1.0"); 
            doc.appendChild(rootElement);

            Element newContextResponse = doc.createElementNS(
                    "http://www.w3.org/2008/04/mmi-arch", "mmi:newContextResponse");
            newContextResponse.setAttribute ("mmi:contextId",contextId); 
            newContextResponse.setAttribute ("mmi:requestId",requestId); 
            newContextResponse.setAttribute ("mmi:target",sourceMC); 
            newContextResponse.setAttribute ("mmi:source",source);  
            newContextResponse.setAttribute ("mmi:status","success");  
            
            rootElement.appendChild(newContextResponse);
                  
                  return rootElement;
              } catch (ParserConfigurationException ex) {
                  Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
              }
        // null is returned only if no DocumentBuilder can be configured.
        return null;
    }
    
    /**
     * Built like newContextResponse, but with a newContextRequest child and no status attribute.
     */
    public static Object newContextRequest(String contextId, String source, String sourceMC, String requestId){
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder  = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");
            rootElement.setAttribute ("xmlns:mmi","http://www.w3.org/2008/04/mmi-arch");
            rootElement.setAttribute ("mmi:version","1.0"); 
            doc.appendChild(rootElement);

            Element newContextRequest = doc.createElementNS(
                    "http://www.w3.org/2008/04/mmi-arch", "mmi:newContextRequest");
            newContextRequest.setAttribute ("mmi:contextId",contextId); 
            newContextRequest.setAttribute ("mmi:requestId",requestId); 
            newContextRequest.setAttribute ("mmi:target",sourceMC); 
            newContextRequest.setAttribute ("mmi:source",source);  
            
            rootElement.appendChild(newContextRequest);
                  
                  return rootElement;
              } catch (ParserConfigurationException ex) {
                  Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
              }
        return null;
    }
    
    /**
     * The child element built is mmi:extensionNotification. content must be a DOM Node, and the
     * mmi:data wrapper is added only when content is non-null.
     */
    public static Object newExtensionNotification(String contextId, String source , String target,String reqId, String name, Object content){
        // Each call builds its own document, so the returned roots never share a DOM tree.
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder  = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");
            rootElement.setAttribute ("xmlns:mmi","http://www.w3.org/2008/04/mmi-arch");
            rootElement.setAttribute ("mmi:version","1.0"); 
            doc.appendChild(rootElement);

            Element extensionNotification = doc.createElementNS(
                "http://www.w3.org/2008/04/mmi-arch", "mmi:extensionNotification");
            extensionNotification.setAttribute ("mmi:contextId",contextId); 
            extensionNotification.setAttribute ("mmi:requestId",reqId); 
            extensionNotification.setAttribute ("mmi:target",target); 
            extensionNotification.setAttribute ("mmi:source",source);   
            extensionNotification.setAttribute ("mmi:name",name);   
            rootElement.appendChild(extensionNotification);
            
            Element data = doc.createElementNS(
                "http://www.w3.org/2008/04/mmi-arch", "mmi:data");
            // A content value that is not a Node makes the cast throw ClassCastException, which
            // the catch below does not handle.
            if(content!=null){
                // importNode deep-copies content into this document, because a node owned by
                // another document cannot be appended; the caller's node stays where it is.
                Node xml = doc.importNode((Node) content, true);
                data.appendChild(xml);
                extensionNotification.appendChild(data);
            }
                  // The root is returned rather than the document; the document stays reachable
                  // through getOwnerDocument.
                  return rootElement;
              } catch (ParserConfigurationException ex) {
                  Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
              }
        return null;
    }
    
    /**
     * The contentURL child carrying mmi:href is added only for a non-null URL. Content is copied
     * in directly after it, with no mmi:data wrapper, unlike newExtensionNotification.
     */
    public static Object newStartRequest(String contextId, String source , String target,String reqId, String URL, Object content){
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder  = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");
            rootElement.setAttribute ("xmlns:mmi","http://www.w3.org/2008/04/mmi-arch");
            rootElement.setAttribute ("mmi:version","1.0"); 
            doc.appendChild(rootElement);

            Element startRequest = doc.createElementNS(
                    "http://www.w3.org/2008/04/mmi-arch", "mmi:startRequest");
            startRequest.setAttribute ("mmi:contextId",contextId); 
            startRequest.setAttribute ("mmi:requestId",reqId); 
            startRequest.setAttribute ("mmi:target",target); 
            startRequest.setAttribute ("mmi:source",source);   
            rootElement.appendChild(startRequest);
            if(URL!=null){
                Element _contentURL = doc.createElementNS(
                        "http://www.w3.org/2008/04/mmi-arch", "mmi:contentURL");
                _contentURL.setAttribute("mmi:href", URL);
                startRequest.appendChild(_contentURL);
            }
                    
            if(content!=null){
                Node xml = doc.importNode((Node) content, true);
                startRequest.appendChild(xml);
            }
                 return rootElement;
              } catch (ParserConfigurationException ex) {
                  Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
              }
        return null;
    }
    /**
     * A startResponse carries only the routing attributes and a status fixed to success.
     */
    public static Object newStartResponse(String contextId, String source , String target,String reqId){
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder  = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElementNS("http://www.w3.org/2008/04/mmi-arch", "mmi:mmi");
            rootElement.setAttribute ("xmlns:mmi","http://www.w3.org/2008/04/mmi-arch");
            rootElement.setAttribute ("mmi:version","1.0"); 
            doc.appendChild(rootElement);

            Element startResponse = doc.createElementNS(
                    "http://www.w3.org/2008/04/mmi-arch", "mmi:startResponse");
            startResponse.setAttribute ("mmi:contextId",contextId); 
            startResponse.setAttribute ("mmi:requestId",reqId); 
            startResponse.setAttribute ("mmi:target",target); 
            startResponse.setAttribute ("mmi:source",source);   
            startResponse.setAttribute ("mmi:status","success");   
            rootElement.appendChild(startResponse);
             return rootElement;
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    
        
   /* -------------------  PARSER EMMA OFF_LINE  ------------------- */    
    
    public static String DATA(Node node, String xpath){
        // The node is imported as the root of a new document, so the expression runs against a
        // copy of it alone and the caller's tree is not touched.
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder  = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Node emma = doc.importNode(node, true);
            
            doc.appendChild(emma);
            
            XPathFactory factory = XPathFactory.newInstance();
            XPath _xpath = factory.newXPath();
            // The anonymous HashMap subclass fills itself at construction; emma is the only prefix
            // bound for the expression.
            HashMap<String, String> prefMap = new HashMap<String, String>() {{
            put("emma", "http://www.w3.org/2003/04/emma");
            }};
            SimpleNamespaceContext namespaces = new SimpleNamespaceContext(prefMap);
            // Without this context, the emma prefix in an expression could not be resolved.
            _xpath.setNamespaceContext(namespaces);
            
            //get the response back
            XPathExpression expr = _xpath.compile(xpath);
            // Only the first match is used: an element yields its whole text content, an attribute
            // its value, and any other node type an empty string.
            Node result = (Node) expr.evaluate(emma, XPathConstants.NODE);
            String resultString="";
            if (result.getNodeType()==Node.ELEMENT_NODE) {
               resultString=result.getTextContent();
            }
            else if (result.getNodeType()==Node.ATTRIBUTE_NODE)
                resultString=result.getNodeValue();
            return resultString;
              }
              catch(Exception ex){
                  // No match leaves result null, so its type check throws. That case, like a bad
                  // expression, is printed here, and the method returns null.
                  ex.printStackTrace();
              }
        return null;
    }
    
    /**
     * The JSON is bound to JsonCommand. A path containing a slash picks an entry of the recognized
     * list by the number after the first slash, so recognized/1 returns the second entry. Any
     * other path returns the text field.
     */
    public static String JsonParse(String jsonString,String path){
        try{
            Gson gson = new GsonBuilder().create();
            JsonCommand jo = gson.fromJson(jsonString, JsonCommand.class);
            String parts[] = path.split("/");
            if(parts.length > 1){
                // A non-numeric segment, as in a/b, throws NumberFormatException and ends in the
                // catch.
                int index = Integer.parseInt(parts[1]);
                return jo.getRecognized().get(index);
            }else{
                return jo.getText();
            }
            
        }catch(Exception e){
            // Any exception, including one from malformed JSON, a null parse result or an index
            // past the list, yields the four-letter string null rather than a null reference.
            return "null";
        }
        
    }
     /**
      * Serializes a node to indented XML text without a declaration; unlike MMIEventDispatcher, it
      * sets no indent width. Transformer errors are logged and give null.
      */
     public static String elemToString(Node el){
        DOMSource domSource = new DOMSource(el);
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter sw = new StringWriter();
            transformer.transform(domSource, new StreamResult(sw));
            return sw.toString();
        } catch (TransformerConfigurationException ex) {
            Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TransformerException ex) {
            Logger.getLogger(ScxmlFunctionMapper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
      }
      
      
}
