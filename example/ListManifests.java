import java.util.Iterator;
import java.util.Map;
import java.util.jar.Manifest;

import weblogic.utils.jars.ManifestManager;

/**
 * <p>Prints the main attributes of each manifest visible to ManifestManager's loader, then,</p>
 * <p>when a service interface's name is given, the class of each provider listed for it.</p>
 */
public class ListManifests
{
	public static void main(String[] args) throws ClassNotFoundException {
		Iterator<Manifest> it = ManifestManager.getManifests();
		while(it.hasNext()) {
			System.out.println("Manifest:");
			for(Map.Entry<Object, Object> attribute : it.next().getMainAttributes().entrySet()) {
				System.out.println("  " + attribute.getKey() + ": " + attribute.getValue());
			}
		}
		// Without an argument only the manifests are printed; a name no class matches makes
		// Class.forName throw, and main lets that escape.
		if(args.length > 0) {
			System.out.println("Providers of " + args[0] + ":");
			for(Object provider : ManifestManager.getServices(Class.forName(args[0]))) {
				System.out.println("  " + provider.getClass().getName());
			}
		}
	}
}
