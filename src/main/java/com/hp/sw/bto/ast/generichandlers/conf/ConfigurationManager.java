package com.hp.sw.bto.ast.generichandlers.conf;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * init variants load only once; reload variants always replace the configuration.
 */
public interface ConfigurationManager {

	public void init();
	
	public void init(String fileName) throws FileNotFoundException;
	
	public void initFromString(String confAsString);

	public void init(InputStream in);
	
	public void reload();
	
	public void reload(String fileName) throws FileNotFoundException;
	
	public void reloadFromString(String confAsString);

	public void reload(InputStream in);
	
	public boolean isInitialized();

    public String getConfigurationString();
    
}
