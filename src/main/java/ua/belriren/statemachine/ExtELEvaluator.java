/*
 * An EL evaluator for the SCXML executor whose eval runs each expression against the parent of the
 * given context. Prefixed functions are resolved through the ScxmlFunctionMapper passed to the
 * package constructor.
 */
package ua.belriren.statemachine;

import org.apache.commons.scxml.Context;
import org.apache.commons.scxml.SCXMLExpressionException;
import org.apache.commons.scxml.env.SimpleErrorReporter;
import org.apache.commons.scxml.env.jsp.ELEvaluator;

public class ExtELEvaluator extends ELEvaluator {

    public ExtELEvaluator(ScxmlFunctionMapper fMapper, MMIEventDispatcher dispatcher, SimpleErrorReporter reporter) {
    }

    ExtELEvaluator(ScxmlFunctionMapper fMapper) {
        super(fMapper);
    }
    @Override
    public Object eval(Context ctx, String expr) throws SCXMLExpressionException {
        // Our context is the parent
        return super.eval(ctx.getParent(), expr);
        
    }
}
