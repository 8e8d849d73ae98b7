/*
 * Keeps two plug-in registries, one of frame sources and one of frame sinks, each mapping an id to
 * a prototype instance plus string properties for content types and merit. Lookups by content type
 * scan every entry, keep the best-merit match and return a new instance created from it. The File
 * overloads derive the content type through MIME and prepare the result for that file. A separate
 * list collects streaming sources. Each registry, and the list, is locked on itself while it is
 * read or changed.
 */
package org.welrano.video;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.welrano.io.MIME;
import org.welrano.rcp.ExtensionRegistry;
import org.welrano.rcp.Log;

public class FrameSourceSinkRegistry {

	private static final String ATTR_CONTENT_TYPES = "contentTypes";

	private static final String ATTR_MERIT = "merit";

	private static final Log log = Activator.getDefault().log;
	
	private static final ExtensionRegistry<IFrameSource> frameSources = new ExtensionRegistry<IFrameSource>(
			getActivatorID(), "frameSource");

	private static final ExtensionRegistry<IFrameSink> frameSinks = new ExtensionRegistry<IFrameSink>(
			getActivatorID(), "frameSink");

	private static ArrayList<IFrameSource> streamingSources = new ArrayList<IFrameSource>();

	/**
	 * Content types are split on ';' or ',' and compared with equals, so they must match exactly,
	 * spaces included: in "a, b" the second entry is " b". Selection compares each instance's
	 * getMerit(), not the stored merit property. On equal merit, the entry met first in key order
	 * is kept.
	 */
	public static IFrameSource newSource(final String contentType) {
		IFrameSource result = null;
		synchronized (frameSources) {
			for (final String id : frameSources.getRegistry().keySet())
				for (final String type : frameSources
						.getProperty(id, ATTR_CONTENT_TYPES, "").split(
								"[;,]"))
					if (type.equals(contentType)) {
						final IFrameSource fs = frameSources.getRegistry().get(
								id);
						if (result == null || fs.getMerit() > result.getMerit())
							result = fs;
					}
		}
		// The instance is created outside the lock; if creation throws, the error is logged and
		// the registered prototype itself is returned. No match gives null.
		try {
			if (result != null)
				return result.newSourceInstance();
		} catch (Exception e) {
			log.severe("Could not create frame soure for " + contentType, e);
		}
		return result;
	}

	private static String getActivatorID() {
		return Activator.ID == null ? "org.welrano.video" : Activator.ID;
	}

	/**
	 * Unlike the string overload, a missing source raises IOException, and the new source is
	 * opened on the file before being returned.
	 */
	public static IFrameSource newSource(final File file) throws IOException {
		final String contentType = MIME.getContentTypeFor(file);
		final IFrameSource source = newSource(contentType);
		if (source == null)
			throw new IOException("No frame source for " + contentType + ": " + file);
		source.open(file);
		return source;
	}

	public static IFrameSink newSink(final String contentType) {
		IFrameSink result = null;
		synchronized (frameSinks) {
			for (final String id : frameSinks.getRegistry().keySet())
				for (final String type : frameSinks.getProperty(id, ATTR_CONTENT_TYPES, "")
						.split("[;,]"))
					if (type.equals(contentType)) {
						final IFrameSink fs = frameSinks.getRegistry().get(id);
						if (result == null || fs.getMerit() > result.getMerit())
							result = fs;
					}
		}
		try {
			if (result != null)
				return result.newSinkInstance();
		} catch (Exception e) {
			log.severe("Could not frame sink for " + contentType, e);
		}
		return result;
	}

	/**
	 * A file sink gets the file, and a stream sink gets a new FileOutputStream on it, which is
	 * where FileNotFoundException comes from. Any other sink is returned as found, and null is
	 * returned when none matches.
	 */
	public static IFrameSink newSink(final File file) throws FileNotFoundException {
		final IFrameSink sink = newSink(MIME.getContentTypeFor(file));
		if (sink instanceof StillFrameFileSink)
			((StillFrameFileSink) sink).setFile(file);
		else if (sink instanceof StillFrameStreamSink)
			((StillFrameStreamSink) sink).setStream(new FileOutputStream(file),
					MIME.getContentTypeFor(file));
		return sink;
	}

	/**
	 * The lock covers only fetching the map; the caller receives the registry's map itself.
	 */
	public static Map<String, IFrameSink> getSinkRegistry() {
		synchronized (frameSinks) {
			return frameSinks.getRegistry();
		}
	}

	/**
	 * Registering under an existing id replaces that entry and its properties.
	 */
	public static void register(final String contentType,
			final IFrameSource frameSource) {
		synchronized (frameSources) {
			frameSources.getRegistry().put(frameSource.getId(), frameSource);
			frameSources.setProperty(frameSource.getId(), ATTR_CONTENT_TYPES,
					contentType);
			frameSources.setProperty(frameSource.getId(), ATTR_MERIT, frameSource.getMerit());
		}
	}

	public static void register(final String contentType,
			final IFrameSink frameSink) {
		synchronized (frameSinks) {
			frameSinks.getRegistry().put(frameSink.getId(), frameSink);
			frameSinks.setProperty(frameSink.getId(), ATTR_CONTENT_TYPES,
					contentType);
			frameSinks.setProperty(frameSink.getId(), ATTR_MERIT, frameSink.getMerit());
		}
	}

	public static String[] getSupportedSourceTypes() {
		synchronized (frameSources) {
			final ArrayList<String> result = new ArrayList<String>();
			for (final String id : frameSources.getRegistry().keySet())
				for (final String type : frameSources.getProperty(id, ATTR_CONTENT_TYPES,
						"").split("[;,]")) {
					// Empty entries, such as the single "" from an entry without content types,
					// are dropped; a type listed by several entries appears once per entry.
					if (!type.equals(""))
						result.add(type);
				}
			return result.toArray(new String[result.size()]);
		}
	}

	public static String[] getSupportedSinkTypes() {
		synchronized (frameSinks) {
			final ArrayList<String> result = new ArrayList<String>();
			for (final String id : frameSinks.getRegistry().keySet())
				for (final String type : frameSinks.getProperty(id, ATTR_CONTENT_TYPES,
						"").split("[;,]")) {
					if (!type.equals(""))
						result.add(type);
				}
			return result.toArray(new String[result.size()]);
		}
	}

	/**
	 * Returns a snapshot array, so later additions do not show up in it.
	 */
	public static IFrameSource[] getStreamingSources() {
		synchronized (streamingSources) {
			return streamingSources.toArray(new IFrameSource[streamingSources
					.size()]);
		}
	}

	public static void addStreamingSource(final IFrameSource source) {
		synchronized (streamingSources) {
			streamingSources.add(source);
		}
	}

	/**
	 * Stores no content types, so newSink finds this sink by type only if content types were
	 * already stored for its id.
	 */
	public static void register(final IFrameSink sink, double merit) {
		synchronized (frameSinks) {
			frameSinks.getRegistry().put(sink.getId(), sink);
			frameSinks.setProperty(sink.getId(), ATTR_MERIT, merit);
		}
	}

}
