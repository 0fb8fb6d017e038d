/*
 * Holds one parsed configuration and loads it from a named file, a string or a stream, leaving the
 * actual parsing to createConfigurationFromStream in subclasses. Every entry point ends in
 * loadConfiguration, which times the parse and wraps any failure in
 * GenericHandlerConfigurationException. init loads only while nothing is loaded yet, whereas
 * reload always replaces the current object. getConfiguration runs the default-file init lazily on
 * first use, so callers may skip explicit initialization when getDefaultInitFileName returns a
 * name.
 */
package com.hp.sw.bto.ast.generichandlers.conf;

import com.hp.sw.bto.ast.generichandlers.GenericHandlerConfigurationException;
import com.hp.sw.bto.ast.generichandlers.utils.FileLoader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every configurable class should implement the ConfigurationManager Interface. AbstractConfigurationManager provides
 * the basic implementation
 */
public abstract class AbstractConfigurationManager<CONFIGURATION extends ConfigurationObject> implements
		ConfigurationManager {

	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Null until a load succeeds; because the field is assigned only after
	 * createConfigurationFromStream returns, a failed load or reload leaves the previous value in
	 * place.
	 */
	private CONFIGURATION configuration = null;

	public AbstractConfigurationManager() {
		if (logger.isTraceEnabled()) {
			logger.trace(getClass().getName() + " was created. ClassLoader: "
					+ getClass().getClassLoader().toString());
		}
	}

	/**
     * @see com.hp.sw.bto.ast.generichandlers.conf.ConfigurationManager#init()
	 */
	public void init() {
		// A null default name makes the implicit init do nothing, so the configuration stays null.
		final String initFileName = getDefaultInitFileName();
		if (initFileName != null) {
			try {
				logger.info(getClass().getName() + " was not initialized explicitly. " +
                                    "Trying to initialize it implicitly from " + initFileName);
				init(initFileName);
			} catch (FileNotFoundException e) {
				// The checked FileNotFoundException becomes the unchecked configuration exception,
				// keeping it as the cause.
				throw new GenericHandlerConfigurationException(
						"Failed to perform implicit initialization from " + initFileName, e);
			}
		}
	}

	/**
     * @see com.hp.sw.bto.ast.generichandlers.conf.ConfigurationManager#init(java.lang.String)
	 */
	public void init(String fileName) throws FileNotFoundException {
		if (logger.isDebugEnabled()) {
			logger.debug("Trying to initialize from " + fileName);
		}
		// The stream is closed in finally even when parsing throws, and an IOException while
		// closing is ignored.
		InputStream in = FileLoader.loadFileAsStream(fileName);
		try {
			init(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
     * @see com.hp.sw.bto.ast.generichandlers.conf.ConfigurationManager#initFromString(java.lang.String)
	 */
	public void initFromString(String confAsString) {
		// String.getBytes() with no argument encodes with the platform default charset before the
		// bytes are parsed.
		ByteArrayInputStream in = new ByteArrayInputStream(confAsString.getBytes());
		init(in);
	}

	/**
     * @see com.hp.sw.bto.ast.generichandlers.conf.ConfigurationManager#init(java.io.InputStream)
	 */
	public void init(InputStream in) {
		// A second init is ignored with a warning instead of replacing the loaded object; reload
		// is the way to replace it.
		if (configuration != null) {
			logger.warn(getClass().getName() + " was already initialized. Skipping...");
		} else {
			loadConfiguration(in);
		}
	}

	/**
	 * Synchronized, so two loads on the same manager run one after the other rather than
	 * interleaving their assignments.
	 */
	private synchronized void loadConfiguration(InputStream in) {
		long startTime;
		long endTime;
		try {
			startTime = System.currentTimeMillis();
			configuration = createConfigurationFromStream(in);
			endTime = System.currentTimeMillis();
			logger.info("Building of configuration completed in " + (endTime - startTime)
					+ " milliseconds.");

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Every exception, even a GenericHandlerConfigurationException thrown by the subclass,
			// is logged and wrapped once more, so callers only ever see the unchecked
			// configuration exception.
			throw new GenericHandlerConfigurationException(e);
		}

	}

	/**
     * @see com.hp.sw.bto.ast.generichandlers.conf.ConfigurationManager#reload()
	 */
	public void reload() {
		// Unlike init, reloading from the default file proceeds even when a configuration is
		// already loaded; a null default name again does nothing.
		final String initFileName = getDefaultInitFileName();
		if (initFileName != null) {
			try {
				reload(initFileName);
			} catch (FileNotFoundException e) {
				throw new GenericHandlerConfigurationException(
						"Failed to perform implicit reload from " + initFileName);
			}
		}
	}

	/**
     * @see com.hp.sw.bto.ast.generichandlers.conf.ConfigurationManager#reload(java.lang.String)
	 */
	public void reload(String fileName) throws FileNotFoundException {
		// Same open-and-close pattern as init(String), but the content always replaces the current
		// configuration.
		InputStream in = FileLoader.loadFileAsStream(fileName);
		try {
			reload(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
     * @see com.hp.sw.bto.ast.generichandlers.conf.ConfigurationManager#reloadFromString(java.lang.String)
	 */
	public void reloadFromString(String confAsString) {
		ByteArrayInputStream in = new ByteArrayInputStream(confAsString.getBytes());
		reload(in);
	}

	/**
     * @see com.hp.sw.bto.ast.generichandlers.conf.ConfigurationManager#reload(java.io.InputStream)
	 */
	public void reload(InputStream in) {
		logger.info("Reloading configuration.");
		// There is no initialized check here, so reload also works as a first load.
		loadConfiguration(in);
	}

	/**
     * @see com.hp.sw.bto.ast.generichandlers.conf.ConfigurationManager#isInitialized()
	 */
	public boolean isInitialized() {
		return configuration != null;
	}


	/**
	 * Creates the configuration object with the given input stream
	 * 
	 * @param in
	 *            InputStream
	 * @return CONFIGURATION
	 */
	protected abstract CONFIGURATION createConfigurationFromStream(InputStream in);

	/**
	 * 
	 * @return the default init file
	 */
	protected abstract String getDefaultInitFileName();

	/**
	 * Get the configuration object. If the object was not created it initializes it.
	 * 
	 * @return CONFIGURATION
	 */
	protected CONFIGURATION getConfiguration() {
		// If implicit init finds no default name, configuration stays null and null is returned; a
		// failing load throws instead.
		if(configuration == null) {
			logger.info(getClass().getName()+" was not explicitly initialized. Trying to initialize it implicitly.");
			init();
		}
        return configuration;
    }

    public String getConfigurationString() {
        // Triggers implicit initialization if nothing was loaded yet, and gives null when there is
        // still no configuration.
        CONFIGURATION current = getConfiguration();
        if (current == null) {
            return null;
        }
        // The subclass serializes the inner object from getConfigurationObject, not the
        // CONFIGURATION wrapper itself.
        Object configurationObject = current.getConfigurationObject();
        return getConfigurationString(configurationObject);
    }

    /**
     * Subclasses turn the inner configuration object back into text; JaxBConfigurationManager
     * marshals it with JAXB.
     */
    protected abstract String getConfigurationString(Object configurationObject);

}
