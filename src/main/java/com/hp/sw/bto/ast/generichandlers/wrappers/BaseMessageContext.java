/*
 * Holds the state shared by both handler adapters: direction, service pattern, servlet request and
 * response, credentials and a map of additional properties. Subclasses fill the protected fields
 * when they build a context. The getters and setters here just read and replace those fields.
 */
package com.hp.sw.bto.ast.generichandlers.wrappers;

import com.hp.sw.bto.ast.generichandlers.MessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class BaseMessageContext implements MessageContext {

        private static final Log logger = LogFactory.getLog(BaseMessageContext.class);

        protected Direction direction = null;

        protected String service = null;

        protected HttpServletRequest request = null;

        protected HttpServletResponse response = null;

        protected String username = null;

        protected String password = null;

        /**
         * Belongs to one context and starts empty unless a subclass copies values in.
         */
        private Map<String, Object> additionalProperties = new HashMap<String, Object>();

        protected BaseMessageContext() {
        }

        /**
         * Final; any key already present is overwritten by the map's value.
         */
        protected final void additionalPropertiesPutAll(Map<? extends String, ? extends Object> map) {
                this.additionalProperties.putAll(map);
        }

        public Object getAdditionalProperty(String propertyName) {
                return additionalProperties.get(propertyName);
        }

        public void setAdditionalProperty(String propertyName, Object value) {
                additionalProperties.put(propertyName, value);
        }

        public HttpServletRequest getRequest() {
                return request;
        }


        public HttpServletResponse getResponse() {
                return response;
        }


        /**
         * Only stored here; the SOAP subclass copies the value back to the runtime context after
         * invoke.
         */
        public void setUsername(String username) {
                this.username = username;
        }


        public void setPassword(String password) {
                this.password = password;
        }

        public Direction getDirection() {
                return direction;
        }

        public String getServicePattern() {
                return service;
        }

        /**
         * Lists the public fields of the runtime class, inherited ones included, and swallows any
         * reflection error so debug logging never stops the call.
         */
        protected void log() {
                try {
                        for(Field field : getClass().getFields()){
                                logger.debug(field.getName() + "=" + String.valueOf(field.get(this)));
                        }
                }
                catch(Exception e) {
                }
        }
}
