/*
 * Builds OpenSAML assertions from a stream or a DOM element; parse errors propagate to the caller.
 */
package com.hp.sw.bto.ast.generichandlers.wrappers;

import java.io.InputStream;

import org.opensaml.SAMLAssertion;
import org.w3c.dom.Element;

abstract class SamlHelper {

    static SAMLAssertion create(InputStream stream) throws Exception{
        return new SAMLAssertion(stream);
    }

    static SAMLAssertion create(Element e) throws Exception{
        return new SAMLAssertion(e);
    }
}
