package org.welrano.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;

/**
 * Stand-in for the Eclipse platform that hosts this plug-in: it builds Eclipse's extension registry
 * from the plug-in's plugin.xml, as the platform does at start-up, and gives a local file as a
 * workspace IFile (a proxy answering location, name and persistent properties only). Call start
 * before anything loads FrameSourceSinkRegistry.
 */
public final class PlatformStandIn {

	private static final String PLUGIN_ID = "org.welrano.video";

	private static boolean started;

	private PlatformStandIn() {
	}

	/** Builds the extension registry from plugin.xml once per JVM and makes it the default. */
	public static synchronized void start() throws IOException, CoreException {
		if (started)
			return;
		final Object token = new Object();
		final IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token,
				token);
		try (InputStream in = PlatformStandIn.class.getResourceAsStream("/plugin.xml")) {
			final RegistryContributor contributor = new RegistryContributor(PLUGIN_ID, PLUGIN_ID, null, null);
			if (!registry.addContribution(in, contributor, false, PLUGIN_ID, null, token))
				throw new IOException("plugin.xml was not accepted");
		}
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		started = true;
	}

	/** The local file as a workspace file. */
	public static IFile file(final File file) {
		final Map<QualifiedName, String> properties = new HashMap<>();
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getLocation":
						return Path.fromOSString(file.getAbsolutePath());
					case "getName":
						return file.getName();
					case "getPersistentProperty":
						return properties.get(args[0]);
					case "setPersistentProperty":
						properties.put((QualifiedName) args[0], (String) args[1]);
						return null;
					case "toString":
						return "IFile " + file;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
