package org.welrano.rcp;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Objects contributed to one extension point, keyed by the id of their class, each with its
 * string properties. The objects are read from Eclipse's extension registry on construction;
 * more can be put into {@link #getRegistry()}. Not synchronized.
 */
public class ExtensionRegistry<T> {

	private static final String ATTR_CLASS = "class";

	private static final Log log = new Log(ExtensionRegistry.class.getName());

	/**
	 * TreeMap keeps the ids in sorted order, and getRegistry returns them in that order.
	 */
	private final Map<String, T> registry = new TreeMap<String, T>();

	private final Map<String, Map<String, String>> properties =
			new HashMap<String, Map<String, String>>();

	/**
	 * Creates the object named by the "class" attribute of each element of the extension point
	 * and keeps the element's other attributes as its properties. An element whose object cannot
	 * be created is logged and skipped. Without a default extension registry nothing is read.
	 */
	public ExtensionRegistry(final String pluginId, final String pointName) {
		final IExtensionRegistry eclipseRegistry = RegistryFactory.getRegistry();
		if (eclipseRegistry == null)
			return;
		for (final IConfigurationElement element : eclipseRegistry.getConfigurationElementsFor(
				pluginId, pointName)) {
			try {
				@SuppressWarnings("unchecked")
				final T object = (T) element.createExecutableExtension(ATTR_CLASS);
				// The key is the created object's class name. If two elements name the same class,
				// only the last object is kept, and their properties merge with later values
				// winning.
				final String id = IDUtilities.id(object.getClass());
				registry.put(id, object);
				for (final String key : element.getAttributeNames())
					if (!key.equals(ATTR_CLASS))
						setProperty(id, key, element.getAttribute(key));
			} catch (final Exception e) {
				log.severe("Could not create " + element.getAttribute(ATTR_CLASS) + " for "
						+ pluginId + "." + pointName, e);
			}
		}
	}

	/** Returns the live map from id to object, in key order. */
	public Map<String, T> getRegistry() {
		return registry;
	}

	/** Returns the property key of the object id, or def when it has none. */
	public String getProperty(final String id, final String key, final String def) {
		final Map<String, String> props = properties.get(id);
		if (props == null)
			return def;
		final String value = props.get(key);
		// Stored values are never null, because setProperty stores null as "null". So def comes
		// back only for a key that was never set.
		return value == null ? def : value;
	}

	/** Sets the property key of the object id to the text of value. */
	public void setProperty(final String id, final String key, final Object value) {
		// The id's map is created on first use, so properties may exist for an id that has no
		// object.
		properties.computeIfAbsent(id, k -> new HashMap<String, String>()).put(key,
				String.valueOf(value));
	}
}
