/*
 * Base for generic handlers that records at construction whether debug and trace logging are on,
 * accepts any configuration by ignoring it, and reports the class name as its string form.
 */
package com.hp.sw.bto.ast.generichandlers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a good starting point for a generic handler
 */
public abstract class AbstractGenericHandler implements GenericHandler {

    protected final Log logger = LogFactory.getLog(getClass());
    protected boolean debug = false;
    protected boolean trace = false;

    public AbstractGenericHandler() {
        // The flags are snapshots taken once, so later changes to the logger level are not seen by
        // subclasses that test them.
        this.debug = this.logger.isDebugEnabled();
        this.trace = this.logger.isTraceEnabled();
        if (this.trace) {
            this.logger.trace(this.getClass().getName()
                    + " was created. ClassLoader: "
                    + this.getClass().getClassLoader().toString());
        }
    }

    /**
     * @see com.hp.sw.bto.ast.generichandlers.GenericHandler#configure(java.lang.Object)
     */
    public void configure(Object configuration) {
    }

    public String toString() {
        return this.getClass().getName();
    }
}
