/*
 * Reads the META-INF/MANIFEST.MF resources visible to this class's loader into Manifest objects,
 * and creates instances of the providers named in META-INF/services files for a given type.
 * getManifests returns a fresh scan on its first call and a list cached in a lazily created holder
 * instance after that. Jar, zip and file URLs are mapped to local files, and entries that fail to
 * parse or read are skipped. Service lookup uses the thread's context loader unless a loader is
 * passed in.
 */
package weblogic.utils.jars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

/**
 * <p>A singleton class for providing access to the manifests visible to</p>
 * <p>this class's loader, and to the service providers listed under META-INF/services.</p>
 */
public final class ManifestManager
{
	private static final boolean DEBUG = false ;
	
	/**
	 * Counts getManifests calls so that only the first call scans without creating the singleton.
	 */
	private volatile static int countNumOfCallsForManifests = 0;
	
	private static final String MANIFEST = "META-INF/MANIFEST.MF" ;
	private static final String SERVICES = "META-INF/services";

	/**
	 * Built once by the constructor; every iterator returned after the first call walks this same
	 * list.
	 */
	private ArrayList<Manifest> manifests;

	/**
	 * Provide method to get manifests
	 * @return manifests
	 */
	public static Iterator<Manifest> getManifests() {
		countNumOfCallsForManifests ++;
		
		// On the first call ManifestManagerMaker has not been touched, so the scan result is
		// returned directly. On the second call the holder class initializes, its constructor
		// scans again, and that list is reused from then on.
		if (countNumOfCallsForManifests == 1) {
			return getManifestEntries().iterator();					
		}				
		else {
			return ManifestManagerMaker.MANAGER.manifests.iterator();			
		}			
	}
	
	/**
	 * Delegates to the overload that picks the thread context loader.
	 */
	public static  <T> ArrayList<T> getServices(Class<T> service) {
		return getProviderEntries(service);
	}
	
	public static <T> ArrayList<T> getServices(Class<T> service, ClassLoader cl) {
		return getProviderEntries(service, cl);
	}
	
	/********************* inner class ***********************************/
	private final static class ManifestManagerMaker { 
		/**
		 * JVM class initialization creates exactly one instance, on the first access to MANAGER.
		 */
		private final static ManifestManager MANAGER = new ManifestManager();
	}
	// private class constructor
	private ManifestManager () {
		this.manifests = getManifestEntries();
	}

	private static ArrayList<Manifest> getManifestEntries() {
		// A null loader means the bootstrap loader, which cannot be asked for resources this way,
		// so the system loader is used.
		ClassLoader cl = ManifestManager.class.getClassLoader();
		if(cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}

		ArrayList<Manifest> ret = new ArrayList<Manifest>();
		Enumeration<URL> e;
		try {
			e = cl.getResources(MANIFEST);
		}
		catch (IOException ioe) {
			// Turns the checked IOException into an unchecked error and keeps the original as its
			// cause.
			throw (Error)new AssertionError(ioe.getMessage()).initCause(ioe);
		}

		// Each URL is handled on its own. An IOException or URISyntaxException skips only that
		// URL, and other URL schemes are ignored.
		while(e.hasMoreElements()) {
			try {
				URL url = e.nextElement();
				
				String file = url.toString();
				// a jar entry will be in the following form: 
				// 	jar:file:/path/to/Jar.jar!/META-INF/MANIFEST.MF

				if(file.startsWith("jar:file:")) {
					// For example "jar:file:/a/b.jar!/META-INF/MANIFEST.MF" becomes
					// "file:/a/b.jar".
					URI uri = new URI(file.substring(4,file.indexOf('!')));
					File f = null;
					// File(URI) rejects URIs that have an authority, so in that case the raw text
					// after "jar:file:" is used as the path.
					if(uri.getAuthority()!=null)
						f = new File(file.substring(9, file.indexOf('!')));
					else f = new File(uri);

					if(f.exists() && f.canRead() && f.isFile()) {
						// Opens the jar without signature verification. The finally block closes
						// it even when reading the manifest throws.
						JarFile jar = new JarFile(f,false,ZipFile.OPEN_READ);						
						try {
							ret.add(jar.getManifest());
						} finally {
							jar.close();
						}
					}						
				}
				else if(file.startsWith("zip:")) {
					// For example "zip:C:/x.jar!/..." gives "C:/x.jar", then "/C:/x.jar", then
					// "file:/C:/x.jar".
					file = file.substring(4, file.indexOf('!'));
					String normalized = file ;
					if (!normalized.startsWith("/")) {
						normalized = "/" + normalized ;
					}
					normalized = "file:" + normalized ;
										
					URI uri = new URI(normalized);
					File f;
					if(uri.getAuthority()!=null)
						f = new File(file);
					else f = new File(uri);

					if(f.exists() && f.canRead() && f.isFile()) {
						JarFile jar = new JarFile(f,false,ZipFile.OPEN_READ);			
						try {
							ret.add(jar.getManifest());
						} finally {
							jar.close();
						}
					}
				}
				else if(file.startsWith("file:")) {
					// This case covers a manifest lying loose on disk, such as one in a class
					// directory, which is read directly.
					URI uri = new URI(file);
					File f;
					if(uri.getAuthority()!=null)
						f = new File(file.substring(5));
					else f = new File(uri);

					if(f.exists() && f.canRead() && f.isFile()) {						
						FileInputStream fin = new FileInputStream(f);
						try {
							ret.add(new Manifest(fin));
						} finally {
							fin.close();
						}
					}
				}				
			} catch (IOException ex) {
				// just dont read this.
			} catch (URISyntaxException e1) {
				// just dont read this.
			}
		}
		
		return ret;
	}

	private static <T> ArrayList<T> getProviderEntries(Class<T> service) {
		// The context loader makes providers visible to the calling application discoverable.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if(cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}
		return getProviderEntries(service, cl);
	}
	
	@SuppressWarnings("unchecked")
	private static <T> ArrayList<T> getProviderEntries(Class<T> service, ClassLoader cl) {
		ArrayList<T> ret = new ArrayList<T>();
		Enumeration<URL> e;
		try {
			// For example java.sql.Driver looks up "META-INF/services/java.sql.Driver".
			e = cl.getResources(SERVICES + '/' + service.getName());
		} catch (IOException ioe) {
			throw (Error) new AssertionError(ioe.getMessage()).initCause(ioe);
		}
		while (e.hasMoreElements()) {
			InputStream in = null;
			try {
				URL url = e.nextElement();
				in = url.openStream();
				Reader r = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(r);
				
				String line;
				while((line = br.readLine()) != null) {
					// Everything after '#' is dropped, so "com.x.Impl # note" becomes
					// "com.x.Impl".
					int idx = line.indexOf('#');
					if(idx >= 0) {
						line = line.substring(0, idx);
					}
					line = line.trim();  // trim comments and leading/trailing whitespace
					if(line.length() > 0) {
						try {
							// Erasure makes the cast unchecked, so the provider's type is not
							// verified here. A class listed in several files is instantiated once
							// per listing.
							ret.add((T) cl.loadClass(line).newInstance());	
						} catch(ClassNotFoundException e1) {
							// skip providers that cannot be loaded
						} catch (IllegalAccessException e1) {
							// skip providers that cannot be loaded
						} catch (InstantiationException e1) {
							// skip providers that cannot be loaded
						}						
					}
				}
				
				br.close();
				r.close();
				in.close();
			}
			catch (IOException ioe) {
				// skip unreadable service files
			}
			finally {
				// closes the stream even when reading fails or a provider's constructor throws
				if (in != null) {
					try { in.close(); } catch (IOException ioe) { /* nothing left to close */ }
				}
			}
		}
		
		// The list is empty when no service file exists or no provider could be created.
		return ret;
	}

	private static void print(String msg) {
		System.out.println("<ManifestManager>: "+msg);
	}
}
