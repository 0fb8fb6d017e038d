/*
 * A MessageContext whose direction, engine type and service come from the constructor, with
 * additional properties kept in an in-memory map. It returns no request or response and discards
 * credentials and cookies, so only handlers that do not depend on those can run on it. trace is
 * package-visible, so handlers and assertions in this package read and write the same list.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

import com.hp.sw.bto.ast.generichandlers.EngineType;
import com.hp.sw.bto.ast.generichandlers.MessageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plain message context of the tests' own, with a list that handlers write their names into.
 */
public class TestMessageContext implements MessageContext {

    /**
     * Test handlers append to it in call order, and the tests compare it as a whole.
     */
    final List<String> trace = new ArrayList<String>();
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final Direction direction;
    private final EngineType engineType;
    private final String service;

    public TestMessageContext(Direction direction, EngineType engineType, String service) {
        this.direction = direction;
        this.engineType = engineType;
        this.service = service;
    }

    public EngineType getEngineType() { return engineType; }
    public Direction getDirection() { return direction; }
    public String getServicePattern() { return service; }
    /**
     * There are no servlet objects, so a handler that calls methods on the request or response
     * would throw NullPointerException.
     */
    public HttpServletRequest getRequest() { return null; }
    public HttpServletResponse getResponse() { return null; }
    public void setUsername(String username) { }
    public void setPassword(String password) { }
    public Object getAdditionalProperty(String key) { return properties.get(key); }
    public void setAdditionalProperty(String key, Object value) { properties.put(key, value); }
    public void addCookie(String name, String cookieString) { }
}
