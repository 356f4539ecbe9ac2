/*
 * Loads a localized ResourceBundle for a property-file name and locale, caches it in a static
 * table shared by every instance, and answers key lookups with placeholder text when a key or the
 * whole bundle is missing. The constructor calls getBundle, which picks a source. Help links are
 * fetched over HTTP or read from disk. ".view" names read a translation file under the product's
 * generated graphics directory. All other names use the standard ResourceBundle lookup through the
 * supplied loader or a shared static one. Cache keys come from generateKey. A load failure leaves
 * res null, so the lookup methods fall back instead of throwing.
 */
package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.client.ClientConfig;

public class PropertyResourceImpl extends PropertyResource
{

	private static final CJTrace trace = new CJTrace(PropertyResourceImpl.class);
  /**
   * Shared cache from generateKey strings to loaded bundles; entries stay until clearAllBundles or
   * clearBundle removes them.
   */
  static Hashtable hash = new Hashtable();
	private Locale currentLocale = null;
	private String propertyFilename = null;
	ResourceBundle res= null;
	private boolean def = false; 
	private PropertyClassLoader loader = null;
	/**
	 * Filled lazily by getKeysByOrderInFile and reused by later calls on the same instance.
	 */
	private Vector sortedKeyList = new Vector();
    /**
     * Used for standard lookups whenever no PropertyClassLoader is supplied, so those bundles
     * share one ResourceBundle cache.
     */
    private static LangPackClassLoader myLoader = new LangPackClassLoader();

	protected PropertyResourceImpl() {
		//nothing here
	}
	
	public PropertyResourceImpl(Locale currentLocale, String propertyFilename) {
		this(currentLocale, propertyFilename, null);
	}
	
	public PropertyResourceImpl(Locale currentLocale, String propertyFilename, PropertyClassLoader loader) {
		this(currentLocale, propertyFilename, loader, false);
	}
	
    /**
     * removeIt clears ResourceBundle's own cache for the chosen loader, but only when this class's
     * cache misses; a hit returns the stored bundle unchanged.
     */
    public PropertyResourceImpl(Locale currentLocale, String propertyFilename, PropertyClassLoader loader, boolean removeIt) {
        this.currentLocale = currentLocale;
        this.propertyFilename = propertyFilename;
        this.loader = loader;
        getBundle(removeIt);
    }
	
	private void getBundle(boolean removeBeforeGet){
		try	{
			String key = generateKey();
			res = (ResourceBundle)hash.get(key);
			// Loading happens only on a cache miss, so later instances with the same key reuse the
			// same bundle object.
			if (res == null)   {
				// get the locale
			    Locale useLocale = currentLocale;
				
				// Locale.UK is swapped for en_INT here and in generateKey, so the cache key and
				// the locale searched always agree.
				if( currentLocale.equals(Locale.UK) == true ) {
					useLocale = new Locale("en", "INT");
				}
				
				if(loader == null) {

					// Help links skip locale resolution entirely; one file serves every locale.
					if(propertyFilename.equals("helplinks")) {
						InputStream stream = null;
						try {
							if (CJProduct.isCloudEnvironment()) {
								if (trace.verbose) {
									trace.info("Loading helplinks resource bundle from web resource.");
								}
								getEnvValues();
								ClientConfig config = new ClientConfig();
								Client client = ClientBuilder.newClient(config);
								WebTarget target = client.target("http://" + helpContentHost + ":" + helpContentPort).path("resources/properties/help/helplinks.properties");

								Invocation.Builder invocationBuilder =  target.request("application/octet-stream");
								Response response = invocationBuilder.get();
								// A non-2xx status is thrown as MissingResourceException, which
								// the outer catch logs, leaving res null and nothing cached.
								if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
									response.close();
									throw new MissingResourceException("Could not find help links", "helplinks.properties", null);
								}
								stream = response.readEntity(InputStream.class);

								if (trace.verbose) {
									trace.info("Successfully loaded helplinks resource bundle from web resource.");
								}										
							}
							else {
								if (trace.verbose) {
									trace.info("Loading helplinks resource bundle from file path.");
								}														
								File helpProperties = new File(HelpUtility.helpPropertiesDir, "helplinks.properties");
								stream = CJIoUtils.getStreamFromFile(helpProperties);
								if (trace.verbose) {
									trace.info("Successfully loaded helplinks resource bundle from file path.");
								}														
							}

							// PropertyResourceBundle reads the whole stream here, so closing it in
							// the finally block afterwards is fine.
							res = new PropertyResourceBundle(stream);
							if (trace.verbose) {
								trace.info("Resourced bundel created.");
							}														
						}
						catch (IOException e) {
							throw new MissingResourceException("Could not find help links", "helplinks.properties", null);
						}
		                finally {
		                    IOUtils.closeQuietly(stream);
		                }
					}
					else if(propertyFilename.contains(".view")) {
						// Uses currentLocale, not useLocale, so a UK request reads
						// translation_en_GB.properties; e.g. French gives
						// <systemDir>/generated/graphics/<name>/lvl5/languages/translation_fr_FR.properties.
						String langFilename = "translation_" + currentLocale + ".properties";
						InputStream stream = null;
						try {
			                trace.info("loading "+langFilename+" for "+ propertyFilename);
							String systemDirectory = CJProduct.getProperties().getSourceFile().getParent();
							File langFile = new File(systemDirectory+File.separator+"generated"+File.separator+"graphics"+File.separator+
									propertyFilename+File.separator+"lvl5"+File.separator+"languages"+File.separator, langFilename);
                            stream = CJIoUtils.getStreamFromFile(langFile);
			                res = new PropertyResourceBundle(stream);
			            }
			            catch (IOException e) {
			            	if (trace.detail) {
			            		trace.error(e.getMessage(), e);
			            	}
			                throw new MissingResourceException("Could not find property file",  langFilename + " for " + propertyFilename, null);
			            }
			            finally {
			            	IOUtils.closeQuietly(stream);
			            }
					}
					else {
						if (removeBeforeGet)
							ResourceBundle.clearCache(myLoader);
						res = ResourceBundle.getBundle(propertyFilename, useLocale, myLoader);
					}
				} else {
					if (removeBeforeGet)
						ResourceBundle.clearCache(loader);
					res = ResourceBundle.getBundle(propertyFilename, useLocale, loader);
				}
				// Reached only after a successful load, because every failure path throws past it.
				hash.put(key, res);
			}	
		}	catch(MissingResourceException e) {
			if (trace.detail) {trace.error("The property file " + propertyFilename + " is missing");} 
		}
	}
	
	/**
	 * Both a missing key and a null res (via NullPointerException) yield false.
	 */
	public boolean hasKey(String key) {
		try {
			res.getString(key);
			return true;
		} catch (MissingResourceException e) {
			return false;
		} catch (NullPointerException npe) {
			return false;
		}
	}


	@Override
	public String lookup(String key) {
		try {
			if(res != null) {
				return res.getString(key);	
			} else {
				if (trace.detail) {trace.error("The property file keyed to " + generateKey() + " is missing ");}
			}
		} catch(MissingResourceException e) {
			trace.error("The key:- " + key + " was not found in the property file \"" + generateKey() + "\"");
		}
		// Reached when the bundle is missing or the key is absent.
		return getKeyNotFoundString(key);
	}

	/**
	 * Help-link misses are wrapped in ** and all others in ??; e.g. key "menu.title<x>" becomes
	 * "??menutitlex??" after sanitizing.
	 */
	private String getKeyNotFoundString(String key) {
		if(propertyFilename.equals("helplinks")) {
			return "**" + sanitizeBadKeyName(key) + "**";
		}
		else {
			return "??" + sanitizeBadKeyName(key) + "??";
		}
	}
	
	// Strips every character except letters, digits, spaces, underscores and hyphens.
	private String sanitizeBadKeyName(String key) {
		return key.replaceAll("[^\\p{Alnum} _\\-]","");
	}
	
	public String lookup(String key, Object param) {
		Object[] params = new Object[]
			{param};
		return lookup(key, params);
	}

	@Override
	public String lookup(String key, Object[] params) {
		try {
			// Values always pass through MessageFormat, so a value "Hello {0}" with param "Ann"
			// gives "Hello Ann", and single quotes in values act as MessageFormat quoting.
			return MessageFormat.format(res.getString(key), params);
		} catch(MissingResourceException e) {
			trace.error("The key:- " + key + " was not found in the property file \"" + generateKey() + "\"");
		} catch (NullPointerException npe) {
			if (trace.detail) {trace.error("The property file keyed to " + generateKey() + " is missing ");}
		}
		return getKeyNotFoundString(key);
	}
	

	public boolean isDefault() {
    	return def;
    }

    public String getName() {
    	return propertyFilename;
    }
    
    public String getCountry() {
    	return currentLocale.getCountry();
    }

    public String getLanguage() {
    	return currentLocale.getLanguage();
    }

    /**
	 * @return Locale object
	 */
	@Override
	public Locale getLocale() {	
		return currentLocale;
	}

    public Enumeration getKeys() {
    	// An empty enumeration stands in for a missing bundle so callers can iterate without a
    	// null check.
    	if (res == null)return new Vector().elements();
		return res.getKeys();
    }
    
    //Returns an Enumeration containing the Strings of the 
    //keys in this property file, in the order as found in the file.
    public Enumeration getKeysByOrderInFile() {
    	// Parsing runs while the list is empty, so a file yielding no keys is reread on every
    	// call.
    	if(res!=null && sortedKeyList.isEmpty()){
    		StringBuffer fileName = new StringBuffer(propertyFilename);
    		fileName.append("_");
    		// Uses the locale of the bundle actually found, which can be a fallback rather than
    		// the requested locale.
    		fileName.append(res.getLocale());
    		fileName.append(".properties");

			File resFile;
			if (loader == null) {
			    // Without a loader the file is resolved against the product base directory plus a
			    // configurable classes folder.
			    String classesFolder = CJProduct.getProperties().getProperty("languageresources.dir", "webroot\\WEB-INF\\classes\\");
				resFile = new File(CJProductDirectories.getBaseDir(), classesFolder + fileName.toString());
			}
			else resFile = new File(loader.getResourceDirectory(), fileName.toString());

			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(resFile));
				String line = reader.readLine();

				while(line != null){
					if (line.length() > 0){
						// Ignore elements where the Key is commented out
						if (line.charAt(0) != '#'){
							// The key is everything before the first '=', untrimmed; lines
							// starting with '#' and lines without '=' add nothing.
							int index = line.indexOf('=');
							if (index != -1){
								String key = line.substring(0, index);
								sortedKeyList.add(key);
							}
						}
					}
					// get next line
					line  = reader.readLine();
				}
			} 
			catch(IOException ioex){
				// Keys read before the failure stay in the list and are returned.
				trace.error("Problem creating sorted key list", ioex);
			} 
			finally {
				// clean up the BufferedReader if necessary
                if(reader != null){
                	try {
                		reader.close();
                	}
                	catch(IOException e){}
                }
			}
    	}
    	return sortedKeyList.elements();
    }

  public boolean hasBundle() {
    return res != null;
  }

  /**
   * e.g. "messages" with Locale.UK and no loader gives "messages_en_INT"; with resource directory
   * "/res" it gives "/res" + separator + "messages_en_INT".
   */
  private String generateKey(){
      Locale useLocale = currentLocale;
      if( currentLocale.equals(Locale.UK) == true ) {
        useLocale = new Locale("en", "INT");
      }
      if( loader == null || loader.getResourceDirectory() == null) {
          return propertyFilename + "_" + useLocale.toString();
      }
      return loader.getResourceDirectory() + File.separator + propertyFilename + "_" + useLocale.toString();
  }
  
  /**
   * Empties ResourceBundle's private cacheList by reflection; if that field cannot be found or
   * opened, the Throwable is only logged and the local table is still cleared.
   */
  public static void clearAllBundles() {
	try {
		Field cacheListField = ResourceBundle.class.getDeclaredField("cacheList");
		cacheListField.setAccessible(true);
		Map<String, Object> cacheList = (Map<String, Object>) cacheListField.get(null);
		cacheList.clear();

	} catch (Throwable ex){
		trace.error("Error clearing all bundles from PropertyResource");
	}

      // Clears the hash table; the next lookup reloads the property file and creates a new copy of the bundle.
      hash.clear();
  }

  /**
   * Matches by prefix, so "Small" also drops "SmallText_en_US"; keys that begin with a loader
   * directory never match a bare bundle name, and ResourceBundle's own cache is left intact.
   */
  public static void clearBundle(String bundleName) {
	  Enumeration keys = hash.keys();
	  while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		if (key.startsWith(bundleName)){
			hash.remove(key);
			trace.info("removing bundle - " + key + " from PropertyResource");
		}
	  }
  }

  public static String lookupSmallText(Locale locale, String key) {
    // A new instance per call is cheap after the first because the bundle comes from the shared
    // cache.
    PropertyResourceImpl pr = new PropertyResourceImpl(locale,"SmallText");

    try {
       return pr.res.getString(key);
    } catch(MissingResourceException e) {
      trace.error("The key:- " + key + " was not found in the property file \"" + pr.generateKey() + "\"");
    } catch (NullPointerException npe) {
      trace.error("The property file keyed to " + pr.generateKey() + " is missing ");
    }
    //If it's not found, return the HTML-escaped key
    return CJIO.html(key);
  }

	/**
	 * These protected methods delegate to the static operations for callers holding an instance.
	 */
	protected void clearAllBundles_(){
		clearAllBundles();
	}
	
	protected void clearBundle_(String bundleName){
		clearBundle(bundleName);
	}

	protected String lookupSmallText_(Locale locale, String key){
		return lookupSmallText(locale, key);
	}
	
	/**
	 * Environment variable names read by getEnvValues.
	 */
	private static String HELP_CONTENT_HOST = "HELP_CONTENT_HOST";
	private static String HELP_CONTENT_PORT = "HELP_CONTENT_PORT";

	/**
	 * Defaults used when the matching environment variable is unset or empty.
	 */
	private String helpContentHost = "localhost";
	private String helpContentPort = "8084";

	/**
	 * An empty variable counts as unset, so the default host or port is kept.
	 */
	private void getEnvValues() {
		if ((System.getenv(HELP_CONTENT_HOST) != null) && !System.getenv(HELP_CONTENT_HOST).isEmpty()) {
			this.helpContentHost = System.getenv(HELP_CONTENT_HOST);
		}
		if ((System.getenv(HELP_CONTENT_PORT) != null) && !System.getenv(HELP_CONTENT_PORT).isEmpty()) {
			this.helpContentPort = System.getenv(HELP_CONTENT_PORT);
		}
	}

}
