/*
 * Tests ManifestManager's manifest scanning and service-provider loading against temporary jars
 * and folders. Each test builds its own class path in a TemporaryFolder, using the jar and folder
 * helpers, then checks what getManifests or getServices returns, reduced to titles or classes by
 * the two mapping helpers. The manifest test loads a second copy of ManifestManager through an
 * isolated loader. The service tests pass either the thread's context loader or an explicit
 * loader.
 */
package weblogic.utils.jars;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestManagerTest
{
	public interface Service {}
	public static class First implements Service {}
	public static class Second implements Service {}

	/**
	 * Provider listing path for Service; folder() writes the listed lines at this path.
	 */
	private static final String LISTING = "META-INF/services/" + Service.class.getName();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void getManifestsReadsJarsZipUrlsAndClassFoldersAndSkipsMissingArchives() throws Exception {
		// The compiled ManifestManager location is on this loader's path, and the parent is null,
		// so loadClass below defines a separate ManifestManager copy that sees only these URLs and
		// the two zip URLs added in getResources.
		URL classes = ManifestManager.class.getProtectionDomain().getCodeSource().getLocation();
		// The space in the path checks that a jar whose URL encodes it as %20 is still found.
		URL jar = jar("with space/a.jar", "jar").toURI().toURL();
		URL dir = folder("dir", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0", "Implementation-Title: folder");
		final File zipped = jar("z.jar", "zip");
		// Opening fails, so the expected "zip" title can only come from reading the archive named
		// in the zip: URL, not from the URL's connection.
		final URLStreamHandler neverOpened = new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				throw new IOException("not opened");
			}
		};
		ClassLoader loader = new URLClassLoader(new URL[] { classes, jar, dir }, null) {
			public Enumeration<URL> getResources(String name) throws IOException {
				List<URL> urls = Collections.list(super.getResources(name));
				urls.add(new URL(null, "zip:" + zipped.getPath() + "!/" + name, neverOpened));
				// This archive does not exist, and the expected list has no entry for it, so it
				// must be skipped rather than fail.
				urls.add(new URL(null, "zip:" + zipped.getPath() + ".missing!/" + name, neverOpened));
				return Collections.enumeration(urls);
			}
		};
		Class<?> manager = loader.loadClass(ManifestManager.class.getName());
		List<String> first = titles((Iterator<Manifest>) manager.getMethod("getManifests").invoke(null));
		// The order follows getResources: the class path URLs in order, then the added zip URL.
		assertEquals(Arrays.asList("jar", "folder", "zip"), first);
		// A second call must return the same titles.
		assertEquals(first, titles((Iterator<Manifest>) manager.getMethod("getManifests").invoke(null)));
	}

	@Test
	public void getServicesLoadsListedProvidersFromTheContextLoader() throws Exception {
		// Only First should survive: the comment line, the empty and blank lines and the
		// unloadable name are dropped, and the trailing comment is cut off.
		URL one = folder("one", LISTING, "# providers", "", "   ", "no.such.Provider",
				First.class.getName() + "  # the first");
		URL two = folder("two", LISTING, Second.class.getName());
		Thread thread = Thread.currentThread();
		ClassLoader saved = thread.getContextClassLoader();
		// The saved loader is the parent, so the listed names resolve to this test's own Service
		// classes.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { one, two }, saved));
		try {
			assertEquals(Arrays.asList(First.class, Second.class), classes(ManifestManager.getServices(Service.class)));
		} finally {
			// Restoring here keeps a failed assertion from leaving the temporary loader on the
			// thread.
			thread.setContextClassLoader(saved);
		}
	}

	@Test
	public void getServicesUsesTheLoaderGiven() throws Exception {
		ClassLoader parent = getClass().getClassLoader();
		URL listed = folder("listed", LISTING, First.class.getName());
		URL none = folder("none", LISTING, "# none");
		assertEquals(Arrays.asList(First.class),
				classes(ManifestManager.getServices(Service.class, new URLClassLoader(new URL[] { listed }, parent))));
		// A listing holding only a comment gives an empty list.
		assertEquals(0, ManifestManager.getServices(Service.class, new URLClassLoader(new URL[] { none }, parent)).size());
	}

	private File jar(String path, String title) throws IOException {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
		// Closing at once leaves a jar holding only the manifest.
		new JarOutputStream(new FileOutputStream(f), m).close();
		return f;
	}

	private URL folder(String name, String path, String... lines) throws IOException {
		File dir = tmp.newFolder(name);
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
		return dir.toURI().toURL();
	}

	private static List<String> titles(Iterator<Manifest> it) {
		List<String> ret = new ArrayList<String>();
		while (it.hasNext()) {
			// Adds null for a manifest without an Implementation-Title.
			ret.add(it.next().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE));
		}
		return ret;
	}

	private static List<Class<?>> classes(List<?> services) {
		List<Class<?>> ret = new ArrayList<Class<?>>();
		for (Object s : services) {
			ret.add(s.getClass());
		}
		return ret;
	}
}
