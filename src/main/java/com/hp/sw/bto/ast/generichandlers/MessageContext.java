/*
 * Per-message state that handlers and chain filters share: engine type and direction decide which
 * chains run, the service pattern feeds pattern filters, credentials and cookies can be set, and
 * string-keyed additional properties carry extra values.
 */
package com.hp.sw.bto.ast.generichandlers;

import com.hp.sw.bto.ast.generichandlers.invokers.Direction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface MessageContext {

	public EngineType getEngineType();
	
	public Direction getDirection();
    
    public String getServicePattern();

    public HttpServletRequest getRequest();

    public HttpServletResponse getResponse();

    public void setUsername(String username);

    public void setPassword(String password);

    public Object getAdditionalProperty(String key);
    
    public void setAdditionalProperty(String key, Object value);
    
    /**
     * Adds new cookie to the http response or request depending 
     * on the server/client implementation.
     */
    public void addCookie(String name, String cookieString);
}
