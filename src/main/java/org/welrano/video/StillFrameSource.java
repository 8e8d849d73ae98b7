/*
 * Loads one still image, from a file or a stream, into a single Frame with a string metadata map,
 * and presents it as a one-frame video. open builds a Still holding both, and every accessor reads
 * through it, so open must succeed first and close makes the accessors fail again. Decoding copies
 * the image's text entries, records its size and value range, and shrinks oversize images. File
 * input also merges in the numbers of a sibling world file.
 */
package org.welrano.video;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.welrano.img.ImageScaler;
import org.welrano.io.IOUtilities;
import org.welrano.io.IOUtilitiesWorkspace;
import org.welrano.io.MIME;
import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.welrano.util.TextUtilities;
import org.w3c.dom.NodeList;

public class StillFrameSource implements IStillFrameSource, IMetaDataFrameSource {
	static final Log log = Activator.getDefault().log;
	
	public static final String RANGE_MIN = "range_min";
	public static final String RANGE_MAX = "range_max";

	
	public class Still {
		public final Frame frame;
		final Map<String,String> metadata = new HashMap<String,String>();
		
		public Still(StillFrameSource source, File file) throws IOException {
			this.frame = readFrame(file, metadata);
		}
		
		public Still(StillFrameSource source, InputStream stream, String name) throws IOException {
			this.frame = readFrame(stream, name, metadata);
		}
	}

	private Still still;
	private double merit;
	
	static final float[] DEF_MIN_MAX = new float[] {0f, 1f};

	@Override
	public void open(File file) throws IOException {
		if (!IOUtilities.isReadable(file))
			throw new FileNotFoundException(file.getAbsolutePath());
		still = new Still(this, file);
	}
	
	@Override
	public void open(InputStream stream, String name) throws IOException {
		still = new Still(this, stream, name);
	}
	
	@Override
	public void close() {
		still = null;
	}

	@Override
	public int getDimI() {
		return still.frame.dimI;
	}

	@Override
	public int getDimJ() {
		return still.frame.dimJ;
	}

	@Override
	public int getDimK() {
		return still.frame.dimK;
	}

	/**
	 * The time is ignored: any time returns the same frame, matching the nominal 1000 ms at 1
	 * frame per second.
	 */
	@Override
	public Frame getFrame(double time) {
		return still.frame;
	}

	@Override
	public String getId() {
		return IDUtilities.id(getClass());
	}
	
	@Override
	public int getNominalLengthInMillis() {
		return 1000;
	}

	@Override
	public float getNominalFramesPerSecond() {
		return 1f;
	}
	
	protected Frame readFrame(InputStream is, String name, Map<String,String> metaData) throws IOException {
		Frame f = readFrameInternal(is, metaData);
		f.setMemoryTrackerLabel("<stream data>" + name);		
		return f;
	}
	
	protected Frame readFrame(File file, Map<String,String> metaData) throws IOException {
		try {
			Frame f = readFrameInternal(file, metaData);
			f.setMemoryTrackerLabel(file.getAbsolutePath());
			// World file values are put after the image's text entries, so a world file key
			// replaces a text entry of the same name.
			metaData.putAll(readWorldFile(metaData, file));
			return f;
		} catch (IOException e) {
			throw new IOException("Can't read '" + file.getAbsolutePath() + "'", e); 
		}
	}
	
	/**
	 * The input is passed to ImageIO.createImageInputStream, here a File or an InputStream. Only
	 * image 0 is read, with the first reader ImageIO offers.
	 */
	private static Frame readFrameInternal(Object input, Map<String,String> metaData) throws IOException {
		try (ImageInputStream is = ImageIO.createImageInputStream(input)) {
			Iterator<ImageReader> iter = ImageIO.getImageReaders(is);
			if (!iter.hasNext()) {
				throw new IOException("Can't read input.'");
			}
			ImageReader reader = iter.next();
			reader.setInput(is, false);
			BufferedImage img = reader.read(0);
			// Sizes come from the decoded image before any downscaling, so they keep the source's
			// pixel dimensions even when the frame is smaller.
			metaData.put(SIZE_X, Integer.toString(img.getWidth()));
			metaData.put(SIZE_Z, Integer.toString(img.getHeight()));
			// Metadata parsing is best effort: any error is logged and the frame is still built
			// and returned.
			try {
				IIOMetadata meta = getMetaData(reader);
				if (meta != null) {
					// The format-neutral standard tree gives one lookup for all formats. Only the
					// first Text node is read, and a later entry overwrites an earlier one with
					// the same keyword.
					IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_1.0");
					if (root.getElementsByTagName("Text").getLength() > 0) {
						NodeList entries = ((IIOMetadataNode)root.getElementsByTagName("Text").item(0)).getElementsByTagName("TextEntry");
						for (int i = 0; i < entries.getLength();i++) {
							IIOMetadataNode entry = (IIOMetadataNode) entries.item(i);
							String keyword = entry.getAttribute("keyword");
							String value = entry.getAttribute("value");
							if ((keyword != null) && (value != null)) 
								metaData.put(keyword, value);
						}
					}
				}
			} catch (Throwable t) {
				log.warning(t);
			}
			Frame f;
			// Scales so the longer side equals MAX_FRAME_SIZE, with the shorter side cut by
			// integer division. An image 2*MAX_FRAME_SIZE wide and MAX_FRAME_SIZE/2 high becomes
			// MAX_FRAME_SIZE by MAX_FRAME_SIZE/4. A square image takes the else branch and stays
			// square.
			if ((img.getWidth() > MAX_FRAME_SIZE) || (img.getHeight() > MAX_FRAME_SIZE)) {
				int imgWidth = MAX_FRAME_SIZE;
				int imgHeight = MAX_FRAME_SIZE;
				if (img.getWidth() > img.getHeight())
					imgHeight = (img.getHeight() * MAX_FRAME_SIZE) / img.getWidth();
				else
					imgWidth = (img.getWidth() * MAX_FRAME_SIZE) / img.getHeight();
				f = Frame.newFrame(ImageScaler.getScaledInstance(
						img, imgWidth, imgHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true));
			} else {
				f = Frame.newFrame(img, 1);
			}
			// 16-bit grey and float frames get their original value range stored. A RANGE_MIN or
			// RANGE_MAX already read from text metadata is kept instead.
			if ( (f instanceof Grey16Frame)) {
				if (!metaData.containsKey(RANGE_MIN))
					metaData.put(RANGE_MIN, Float.toString(((Grey16Frame)f).originalMinMax[0]));
				if (!metaData.containsKey(RANGE_MAX))
					metaData.put(RANGE_MAX, Float.toString(((Grey16Frame)f).originalMinMax[1]));
			} else if (f instanceof FloatFrame) {
				if (!metaData.containsKey(RANGE_MIN))
					metaData.put(RANGE_MIN, Float.toString(((FloatFrame)f).originalMinMax[0]));
				if (!metaData.containsKey(RANGE_MAX))
					metaData.put(RANGE_MAX, Float.toString(((FloatFrame)f).originalMinMax[1]));
			}
			reader.dispose();
			return f;
		}
	}	

	/**
	 * Tries name.wld, then the name with the format's own world extension, then the full file name
	 * plus 'w'; for map.tif that is map.wld, map.tfw, map.tifw. The first that exists is parsed.
	 * If none exists, metaData comes back unchanged.
	 */
	public static Map<String, String> readWorldFile(Map<String, String> metaData, File pixmap) {
		String name = TextUtilities.stripFileExtension(pixmap.getName());
		String ext = TextUtilities.getFileExtensionWithoutDot(pixmap.getName()).toLowerCase();
		if (ext.equals("jpg") || ext.equals("jpeg"))
			ext = "jgw";		
		else if (ext.equals("tif") || ext.equals("tiff"))
			ext = "tfw";		
		else if (ext.equals("png"))
			ext = "pgw";		
		else if (ext.equals("gif"))
			ext = "gfw";		
		else // other formats have no world file extension of their own
			ext = "wld";
		File wldFile = new File(pixmap.getParentFile(), name+'.'+"wld");	
		if (wldFile.exists()) 
			return parseWorldFile(metaData, wldFile);

		wldFile = new File(pixmap.getParentFile(), name+'.'+ext);	
		if (wldFile.exists()) 
			return parseWorldFile(metaData, wldFile);

		wldFile = new File(pixmap.getParentFile(), pixmap.getName()+'w');	
		if (wldFile.exists()) 
			return parseWorldFile(metaData, wldFile);

		return metaData;
	}
	
	public static final  String[] WORLD_FILE_PARAMS = {"xPxSizeInMapUnitsPerPx", "yRot", "xRot", "yPxSizeInMapUnitsPerPx", "xUpperLeft", "yUpperLeft"};
	/**
	 * Assigns the file's tokens in order to WORLD_FILE_PARAMS, ignoring extra tokens; a short file
	 * fills only the leading names. Read errors are swallowed and the map is returned as passed,
	 * still null if null was passed.
	 */
	static Map<String, String> parseWorldFile(Map<String, String> metaData, File f) {
		try {
			String[] tokens = TextUtilities.tokens(IOUtilitiesWorkspace.readFullyString(f));
			if (tokens.length > 0) {
				if (metaData == null) metaData = new HashMap<String, String>();
				for (int i=0; i<Math.min(tokens.length, WORLD_FILE_PARAMS.length); i++)
					metaData.put(WORLD_FILE_PARAMS[i], tokens[i]);
				return metaData;
			}
		} catch (Throwable t) {}
		return metaData;
	}
	
	static private volatile String[] PIXMAP_EXTENSIONS;
		
	/**
	 * Built lazily from the extensions of every registered source MIME type and cached in a
	 * volatile field. Concurrent first calls may each build it.
	 */
	public static String[] getPixmapExtensions() {
		if (PIXMAP_EXTENSIONS == null) {
			HashSet<String> set = new HashSet<String>();
			for (String mime: FrameSourceSinkRegistry.getSupportedSourceTypes())
				for (String ext: MIME.getExtensionsForWithoutDot(mime))
					set.add(ext);
			PIXMAP_EXTENSIONS = sortExtensions(set.toArray(new String[set.size()]));
		}
		return PIXMAP_EXTENSIONS;
	}
	
	protected static IIOMetadata getMetaData(ImageReader reader) throws IOException {
		return reader.getImageMetadata(0);
	}
	
	private final static String[] PIXMAP_EXTENSIONS_ORDER = {"png", "jpg", "tif"};
	
	/**
	 * Sort array to set preferred file extensions first.
	 * 
	 * @param ext The extensions in default order
	 * @return The extensions in preferred order
	 */
	public static String[] sortExtensions(final String[] ext) {
		// Swaps in place: for each preferred prefix in turn, the first element starting with it
		// moves to the next front slot. {"gif","tiff","png","jpeg"} becomes
		// {"png","tiff","gif","jpeg"}: png swaps into slot 0, "jpeg" does not start with "jpg" so
		// nothing moves, and "tiff" is already in slot 1.
		int e = 0;
		for (String m: PIXMAP_EXTENSIONS_ORDER)
			for (int i=0; i < ext.length; i++)
				if ((ext[i].startsWith(m)) && (e < ext.length)) {
					String s = ext[e]; ext[e] = ext[i]; ext[i] = s;
					e++;
					break;
				}
		return ext;
	}
	
	@Override
	public Map<String, String> getMetadata() {
		return still.metadata;
	}
	
	@Override
	public boolean hasMetaDataSupport() {
		return still.metadata != null;
	}

	@Override
	public double getMerit() {
		return merit;
	}
	
	@Override
	public void setMerit(double merit) {
		this.merit = merit;
	}

	@Override
	public IFrameSource newSourceInstance() {
		return new StillFrameSource();
	}
}
