/*
 * Opens a named input as a stream. It tries the file system first, then the thread's context class
 * loader, then the loader of this class, and logs at debug level which source was used. The caller
 * gets a newly opened stream and is responsible for closing it.
 */
package com.hp.sw.bto.ast.generichandlers.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileLoader {

    private static final Log logger = LogFactory.getLog(FileLoader.class);

    /**
     * Only static helpers, so instances are never needed.
     */
    private FileLoader(){};

    /**
     * A file on disk is taken first; otherwise the name is looked up as a class path resource.
     * 
     * @throws FileNotFoundException when the name is neither a file nor a resource
     */
    public static InputStream loadFileAsStream(String fileName) throws FileNotFoundException {
        File file = new File(fileName);
        // isFile is false for directories and for paths that do not exist, so a name that is only
        // a class path resource falls through to the lookups below.
        if (file.isFile()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Loading " + file.getAbsolutePath() + " from the file system.");
            }
            return new FileInputStream(file);
        }
        // Both class loaders are asked in turn, so a resource that either one can see is found.
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            in = FileLoader.class.getClassLoader().getResourceAsStream(fileName);
        }
        // Both lookups returned null, so the caller gets the same exception type as for a missing
        // file on disk.
        if (in == null) {
            throw new FileNotFoundException(fileName + " was found neither on the file system nor on the class path.");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Loading " + fileName + " from the class path.");
        }
        return in;
    }
}
