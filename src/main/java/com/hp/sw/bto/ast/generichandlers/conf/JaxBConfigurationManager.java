/*
 * Fills in the parse and serialize steps of AbstractConfigurationManager with JAXB. The input
 * stream is unmarshalled with a context built from getJaxbPackage and this class's loader, and the
 * resulting object is handed to parseJaxbObject, which builds the configuration wrapper. The
 * reverse path marshals the inner object into a StringWriter. Subclasses supply only the package
 * name and that conversion.
 */
package com.hp.sw.bto.ast.generichandlers.conf;

import com.hp.sw.bto.ast.generichandlers.GenericHandlerConfigurationException;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every configurable class should implement the ConfigurationManager Interface. AbstractConfigurationManager provides
 * the basic implementation
 * 
 */
public abstract class JaxBConfigurationManager<CONFIGURATION extends ConfigurationObject> extends
        AbstractConfigurationManager<CONFIGURATION> {

    private static final Log logger = LogFactory.getLog(JaxBConfigurationManager.class);

    /**
     * Final, so every subclass parses through JAXB; a JAXBException is logged and wrapped here,
     * and loadConfiguration then wraps that exception once more.
     */
    protected final CONFIGURATION createConfigurationFromStream(InputStream in) {

        Object output;
        boolean debug;

        debug = logger.isDebugEnabled();
        if (debug)
            logger.debug("Parsing jaxb input stream.");
        
        try {
            // A new JAXBContext is built on each call, using the concrete subclass's class loader
            // to resolve the classes of the given package.
            JAXBContext jaxbContext =
                          JAXBContext.newInstance(getJaxbPackage(), getClass().getClassLoader());

            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            output = unmarshaller.unmarshal(in);

        } catch (JAXBException e) {
            logger.error("JAXB Exception occured while unmurshalling.", e);
            throw new GenericHandlerConfigurationException(e);
        }
        if (debug)
            logger.debug("Parsing of input completed. Starting building of configuration.");

        return parseJaxbObject(output);
    }

    protected void getConfigurationString(Object o, Writer w) {
        try {
            JAXBContext jaxbContext =
                          JAXBContext.newInstance(getJaxbPackage(), getClass().getClassLoader());
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.marshal(o, w);
        } catch (JAXBException e) {
            logger.error("JAXB Exception occured while marshalling.", e);
            throw new GenericHandlerConfigurationException(e);
        }
    }

    @Override
    protected String getConfigurationString(Object o) {
        // Marshals into an in-memory buffer and returns its whole text.
        StringWriter sw = new StringWriter();
        this.getConfigurationString(o, sw);
        return sw.getBuffer().toString();
    }

    protected abstract CONFIGURATION parseJaxbObject(Object jaxbObject);

    protected abstract String getJaxbPackage();
}
