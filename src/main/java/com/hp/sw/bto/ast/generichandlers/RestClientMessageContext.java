package com.hp.sw.bto.ast.generichandlers;

import java.net.URL;

/**
 * Adds URL and header access for REST client messages.
 */
public interface RestClientMessageContext extends MessageContext {

	public URL getUrl();
	
	public void setUrl(URL url);
	
	/**
	 * adds the header to the REST message with the specific value
	 */
	public void setHeader(String name, String value);
	
}
