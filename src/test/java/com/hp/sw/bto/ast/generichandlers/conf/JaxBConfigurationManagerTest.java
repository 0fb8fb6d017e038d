/*
 * Tests JaxBConfigurationManager through a small subclass that hands back the unmarshalled JAXB
 * object unchanged. It covers the four input sources, lazy loading from a default file, the rule
 * that a second init is skipped while reload replaces, and error reporting. Each test builds fresh
 * managers, so no configuration passes from one test to another. The class path resource
 * settings.xml is expected to hold the name from-resource.
 */
package com.hp.sw.bto.ast.generichandlers.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.sw.bto.ast.generichandlers.GenericHandlerConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class JaxBConfigurationManagerTest {

    /**
     * Class path name of the settings file; the assertions compare against the from-resource name
     * it holds.
     */
    static final String RESOURCE = "com/hp/sw/bto/ast/generichandlers/conf/settings.xml";

    /** A user's manager over the JAXB class below, whose default file is a class path resource. */
    static class SettingsManager extends JaxBConfigurationManager<ConfigurationObject> {
        /**
         * Null means there is no default file, and every manager built with null in this class is
         * initialized explicitly.
         */
        private final String defaultInitFileName;

        SettingsManager(String defaultInitFileName) {
            this.defaultInitFileName = defaultInitFileName;
        }

        /**
         * Wraps the object without converting it, so name() can cast it straight back to Settings.
         */
        protected ConfigurationObject parseJaxbObject(final Object jaxbObject) {
            return new ConfigurationObject() {
                public Object getConfigurationObject() {
                    return jaxbObject;
                }
            };
        }

        /**
         * The package that holds the Settings root class declared at the end of this file.
         */
        protected String getJaxbPackage() {
            return "com.hp.sw.bto.ast.generichandlers.conf";
        }

        protected String getDefaultInitFileName() {
            return defaultInitFileName;
        }

        /**
         * Casts back the object handed to parseJaxbObject and reads its unmarshalled name element.
         */
        String name() {
            return ((Settings) getConfiguration().getConfigurationObject()).name;
        }
    }

    /**
     * Builds a minimal document; for example, xml("first") gives
     * <settings><name>first</name></settings>.
     */
    private static String xml(String name) {
        return "<settings><name>" + name + "</name></settings>";
    }

    @Test
    public void loadsFromEachSource() throws Exception {
        // A real file on disk makes init take the file-system branch rather than the class path
        // lookup.
        File file = File.createTempFile("settings", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml("from-file").getBytes("UTF-8"));
        SettingsManager fromFile = new SettingsManager(null);
        fromFile.init(file.getPath());
        assertEquals("from-file", fromFile.name());

        SettingsManager fromResource = new SettingsManager(null);
        // This relies on RESOURCE not existing relative to the working directory, so the class
        // path branch is the one exercised.
        fromResource.init(RESOURCE);
        assertEquals("from-resource", fromResource.name());

        SettingsManager fromString = new SettingsManager(null);
        fromString.initFromString(xml("from-string"));
        assertEquals("from-string", fromString.name());

        SettingsManager fromStream = new SettingsManager(null);
        fromStream.init(new ByteArrayInputStream(xml("from-stream").getBytes("UTF-8")));
        assertEquals("from-stream", fromStream.name());
    }

    @Test
    public void loadsImplicitlyFromTheDefaultFileAndPrints() {
        SettingsManager manager = new SettingsManager(RESOURCE);
        // Nothing is loaded yet; the next call must trigger loading from the default file.
        assertFalse(manager.isInitialized());
        String printed = manager.getConfigurationString();
        assertTrue(manager.isInitialized());
        // Expects the marshalled element on one line with no whitespace inside it.
        assertTrue(printed, printed.contains("<settings><name>from-resource</name></settings>"));
    }

    @Test
    public void secondInitIsSkippedAndReloadReplaces() throws Exception {
        SettingsManager manager = new SettingsManager(RESOURCE);
        manager.initFromString(xml("first"));
        // The second init on an already initialized manager is ignored, so the first configuration
        // stays.
        manager.initFromString(xml("second"));
        assertEquals("first", manager.name());
        manager.reloadFromString(xml("reloaded"));
        assertEquals("reloaded", manager.name());
        // Without an argument, reload goes back to the default file and drops the string given to
        // reloadFromString.
        manager.reload();
        assertEquals("from-resource", manager.name());
    }

    @Test
    public void missingOrMalformedInputIsAnError() {
        try {
            new SettingsManager(null).init("no/such/settings.xml");
            fail("a missing file must be an error");
        } catch (FileNotFoundException expected) {
        }
        try {
            // When the default file is missing, the implicit load wraps FileNotFoundException in
            // GenericHandlerConfigurationException. The explicit init above throws the
            // FileNotFoundException directly.
            new SettingsManager("no/such/settings.xml").getConfigurationString();
            fail("a missing default file must be an error");
        } catch (GenericHandlerConfigurationException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
        SettingsManager manager = new SettingsManager(null);
        try {
            // The document is truncated, so unmarshalling fails, and the failed attempt must leave
            // the manager uninitialized.
            manager.initFromString("<settings><name>");
            fail("malformed XML must be an error");
        } catch (GenericHandlerConfigurationException expected) {
        }
        assertFalse(manager.isInitialized());
    }
}

/**
 * JAXB root class for the test documents; its public field binds to the name child element by
 * default.
 */
@XmlRootElement(name = "settings")
class Settings {
    public String name;
}
