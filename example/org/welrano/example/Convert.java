/*
 * Converts one frame: a source picked by the input's content type is opened, optionally wrapped in
 * a filter named by the third argument, and asked for the frame at 0.5, which goes to a sink
 * picked for the output file. The preview generator then runs on the input so that the properties
 * it stores can be printed.
 */
package org.welrano.example;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.graphics.Image;
import org.welrano.io.MIME;
import org.welrano.stubs.PlatformStandIn;
import org.welrano.video.Frame;
import org.welrano.video.FramePreviewGenerator;
import org.welrano.video.FrameSourceSinkRegistry;
import org.welrano.video.IFrameSink;
import org.welrano.video.IFrameSource;
import org.welrano.video.filter.Filter;

/**
 * Example start: does the host's part through PlatformStandIn, opens IN through the registry, takes
 * its middle frame through FILTER (a class of org.welrano.video.filter), writes it to OUT through
 * the registry's sink and prints the properties that the preview generator stores for IN.
 * <p>
 * Usage: IN OUT [FILTER]
 */
public final class Convert {

	/**
	 * The order here is the order of the printed lines; names without a stored value are skipped.
	 */
	private static final String[] PROPERTIES = { FramePreviewGenerator.PI_WIDTH, FramePreviewGenerator.PI_HEIGHT,
			FramePreviewGenerator.PS_FORMAT, FramePreviewGenerator.PI_BITS_PER_PIXEL, FramePreviewGenerator.PI_LENGTH,
			FramePreviewGenerator.PF_SHOTS, FramePreviewGenerator.PS_COORD_SYS, FramePreviewGenerator.PB_COLOR,
			FramePreviewGenerator.PF_HUE, FramePreviewGenerator.PF_SATURATION, FramePreviewGenerator.PF_BRIGHTNESS };

	public static void main(final String[] args) throws Exception {
		if (args.length < 2)
			fail("usage: IN OUT [FILTER]");
		PlatformStandIn.start();
		final File in = new File(args[0]);
		final File out = new File(args[1]);
		if (!in.isFile())
			fail("no such file: " + in);
		IFrameSource source = FrameSourceSinkRegistry.newSource(MIME.getContentTypeFor(in));
		if (source == null)
			fail("unknown input type: " + MIME.getContentTypeFor(in));
		source.open(in);
		if (args.length > 2) {
			final Filter filter;
			try {
				// The name is looked up in org.welrano.video.filter and needs an accessible
				// no-argument constructor; a class that is not a Filter lands in the
				// ClassCastException branch.
				filter = (Filter) Class.forName("org.welrano.video.filter." + args[2]).getDeclaredConstructor()
						.newInstance();
			} catch (final ReflectiveOperationException | ClassCastException e) {
				fail("unknown filter: " + args[2]);
				// Not reached, since fail exits; it lets the compiler treat filter as assigned
				// below.
				return;
			}
			filter.setSource(source);
			source = filter;
		}
		final Frame frame = source.getFrame(0.5);
		final IFrameSink sink = FrameSourceSinkRegistry.newSink(out);
		if (sink == null)
			fail("unknown output type: " + MIME.getContentTypeFor(out));
		sink.setFrame(frame);
		sink.close();
		if (sink.getLastError() != null)
			fail("could not write " + out + ": " + sink.getLastError());
		System.out.println("wrote " + out + " (" + frame.dimI + " x " + frame.dimJ + ")");

		final IFile file = PlatformStandIn.file(in);
		// The image is not used and is disposed at once; the call runs for the properties it
		// stores on file.
		final Image preview = new FramePreviewGenerator().preview(file, 160, 120);
		if (preview != null)
			preview.dispose();
		for (final String name : PROPERTIES) {
			// The qualifier matches the one AbstractPreviewGenerator.putProperty uses.
			final String value = file.getPersistentProperty(new QualifiedName("org.welrano.preview", name));
			if (value != null)
				System.out.println(name + " = " + value);
		}
	}

	private static void fail(final String message) {
		// Ends the JVM with status 1, so no caller continues after fail.
		System.err.println(message);
		System.exit(1);
	}
}
