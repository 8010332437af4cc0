/*
 * Checks that ExtELEvaluator, built with ScxmlFunctionMapper, resolves the x: prefix to JsonParse
 * and DATA. JsonParse reads a field or a list item out of a JSON string. DATA runs an XPath over a
 * DOM element, with the emma prefix resolved inside the expression.
 */
package ua.belriren.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.scxml.Context;
import org.apache.commons.scxml.env.jsp.ELContext;
import org.junit.Test;
import org.xml.sax.InputSource;

public class ScxmlFunctionMapperTest {

    @Test
    public void dataHelpersResolveUnderAnyPrefixOtherThanMmi() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the emma prefix bound on the parsed element, which the DATA
        // XPath over emma:interpretation needs.
        dbf.setNamespaceAware(true);
        ELContext parent = new ELContext();
        parent.set("e", dbf.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<emma:emma xmlns:emma=\"http://www.w3.org/2003/04/emma\" version=\"1.0\">"
                + "<emma:interpretation emma:tokens=\"open menu\"/></emma:emma>"))).getDocumentElement());
        parent.set("j", "{\"text\": \"open the menu\", \"recognized\": [\"open\", \"menu\"]}");
        parent.set("bad", "{\"text\": ");
        // ExtELEvaluator evaluates in the parent of the context it is given, as the executor passes it
        Context ctx = new ELContext(parent);
        ExtELEvaluator el = new ExtELEvaluator(new ScxmlFunctionMapper());

        // 'r/1' yields item 1 of recognized, "menu", while 'text' yields the whole text field.
        assertEquals("menu", el.eval(ctx, "${x:JsonParse(j, 'r/1')}"));
        assertEquals("open the menu", el.eval(ctx, "${x:JsonParse(j, 'text')}"));
        // Unparseable JSON yields the string "null", not an exception.
        assertEquals("null", el.eval(ctx, "${x:JsonParse(bad, 'text')}"));
        assertEquals("open menu", el.eval(ctx, "${x:DATA(e, '//emma:interpretation/@emma:tokens')}"));
        // An XPath that matches nothing yields null.
        assertNull(el.eval(ctx, "${x:DATA(e, '//emma:missing')}"));
    }
}
