/*
 * Encodes one frame as an image on the stream given to setStream, using the first ImageIO writer
 * for the set MIME type. setFrame optionally rescales to the size from configure and converts to
 * 8-bit grey before writing. With a string metadata map, the pairs go into the standard text
 * metadata and a QUALITY entry sets compression; without one, lossless settings are tried. Writing
 * closes the target stream, so each frame needs a new setStream. Failures are kept for
 * getLastError rather than thrown.
 */
package org.welrano.video;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.welrano.img.ImageScaler;
import org.welrano.io.IOUtilities;
import org.welrano.io.MIME;
import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;

public class StillFrameStreamSink implements IFrameSink
{
	private static final Log log = Activator.getDefault().log;
	
	static final String TEXT = "Text";
	static final String TEXT_ENTRY = "TextEntry";
	static final String KEYWORD = "keyword";
	static final String VALUE = "value";
	
	protected OutputStream stream = null;
	protected String contentType;

	private double merit;
	/**
	 * Both sizes zero, the state until configure is called, means frames keep their own size.
	 */
	private Dimensions dim = new Dimensions(0, 0, 0);
    /**
     * Set by setMetadata; a write with a string map replaces it with metadata built from the
     * writer's defaults.
     */
    private IIOMetadata metadata;
	protected Map<String, String> metadataMap;
	protected Throwable lastError;
	protected boolean writeGREY16asGREY8;
   
	public StillFrameStreamSink() {
    }
	
	public void setMetadata(IIOMetadata metadata) {
		this.metadata = metadata;
	}

	public void setMetadata(Map<String, String> metadata) {
		this.metadataMap = metadata;
	}
  
    protected Map<String,Object> geoMetadataMap;
    
    public void setGeoMetadata(Map<String, Object> metadata) {
    	this.geoMetadataMap = metadata;
    }
  
	public void setStream(OutputStream target, String contentType)
    {   	
	    this.stream = target;
	    this.contentType = contentType;
    }
	
	@Override
	public void setFrame(final Frame frame) {
		BufferedImage bufferedImage;
		// Scaling is skipped only when both sizes are zero. Otherwise the image goes to exactly
		// getDimI by getDimJ, which can change its aspect ratio.
		if ( (getDimI()==0) && (getDimJ()==0))
			bufferedImage = frame.toBufferedImage();
		else
	    	bufferedImage = ImageScaler.getScaledInstance(
				frame.toBufferedImage(), getDimI(), getDimJ(), RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
		// Any error from conversion or writing, including no writer for the content type, is
		// recorded here. A successful write leaves lastError null.
		lastError = null;
		try {
	    	if (writeGREY16asGREY8)
	    		bufferedImage = ImageScaler.toBufferedImage(bufferedImage, BufferedImage.TYPE_BYTE_GRAY);
			setBufferedImage(bufferedImage);
		} catch (Throwable t) {
			lastError = t;
		}
   }

	
	private void setBufferedImage(BufferedImage bufferedImage) throws IOException  {
    	MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(stream);
    	ImageWriter writer;
		
		// If we have a metadata Map, read out the format specific metadata objects which can hold the data
		if (metadataMap != null) {
			
			// First: get the writer	        
	        writer = ImageIO.getImageWritersByMIMEType(contentType).next();
	        // Defaults are built for this image's type, so the text entries merge into the
	        // structure the writer expects.
	        metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bufferedImage), writer.getDefaultWriteParam());
            IIOMetadataNode node    = (IIOMetadataNode)metadata.getAsTree("javax_imageio_1.0");
            
            // Second: add a text node
            IIOMetadataNode textNode;
            // Reuses an existing Text node so the new entries join it rather than starting a
            // second one.
            if (node.getElementsByTagName(TEXT).getLength() == 0) {
            	textNode = new IIOMetadataNode(TEXT);
                node.appendChild(textNode);
            } else {
            	textNode = (IIOMetadataNode)node.getElementsByTagName(TEXT).item(0);
            }
            
            // Third: add all key/value pairs
            for (Map.Entry<String, String> entry : metadataMap.entrySet()) {
            	IIOMetadataNode tmpNode = new IIOMetadataNode(TEXT_ENTRY);
            	tmpNode.setAttribute(KEYWORD, entry.getKey());
            	tmpNode.setAttribute(VALUE, entry.getValue());
            	tmpNode.setAttribute("encoding", "UTF8");
            	tmpNode.setAttribute("compression", "none");
            	tmpNode.setAttribute("language", "Comment-en-US");
                textNode.appendChild(tmpNode);
            }
            
            // Fourth: Set the compression quality. 1.0 == maximum, 0.0 == minimum
            ImageWriteParam params = writer.getDefaultWriteParam();
            // A QUALITY value that fails to parse, or a writer that cannot compress, is logged and
            // the write goes on.
            if (metadataMap.containsKey(QUALITY)) {
                try {
                	params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    params.setCompressionQuality(Float.parseFloat(metadataMap.get(QUALITY)));
                } catch (Throwable t) {
                 
                	log.warning(t);
                }
            }         
            
            try {
                // Merging writes the edited standard tree back into the metadata object. If the
                // format rejects it, only a warning is logged and the image is still written.
                metadata.mergeTree("javax_imageio_1.0", node);
            }
            catch (Throwable e) {
                log.warning(e);
            }
        
	        writer.setOutput(ios);
	        writer.write(metadata, new IIOImage(bufferedImage, null, metadata), params);
			
		} else {
			
			writer = ImageIO.getImageWritersByMIMEType(contentType).next();
			ImageWriteParam params =  writer.getDefaultWriteParam();
			// Quality 0 is requested, but it is kept only if the writer has a compression type set
			// and that compression is lossless; otherwise the writer's defaults apply.
			if (params.canWriteCompressed()) {
				params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			}
			// only lossless compression uses the explicit parameters
			if ( !params.canWriteCompressed() || params.getCompressionType() == null || (!params.isCompressionLossless()))
				params = null;
			else
				params.setCompressionQuality(0);
			writer.setOutput(ios);
			// Without a map, the metadata from setMetadata(IIOMetadata) is used, and it may be
			// null.
			writer.write(null, new IIOImage(bufferedImage, null, metadata), params);
			
		}
	    // Closing the memory cache flushes it to the caller's stream, which must happen before
	    // that stream is closed.
	    ios.close();
	    IOUtilities.closeWithoutException(stream);
       	writer.dispose();
	}

	@Override
	public double getMerit() {
		return merit;
	}

	@Override
	public boolean isC3DNode() {
		return false;
	}
	
	@Override
	public void setMerit(double merit) {
		this.merit = merit;
	}

	@Override
	public void configure(int dimI, int dimJ, int dimK) {
		dim = new Dimensions(dimI, dimJ, dimK);
	}

	@Override
	public String getId() {
		return IDUtilities.id(getClass());
	}

	@Override
	public int getDimI() {
		return dim.i();
	}

	@Override
	public int getDimJ() {
		return dim.j();
	}

	@Override
	public int getDimK() {
		return dim.k();
	}
	
	@Override
	public void close() throws IOException {
		if (stream != null)
			stream.close();
	}

	static private volatile String[] PIXMAP_EXTENSIONS;
	
	/**
	 * Same lazy caching as the source list, but over sink MIME types, ordered by
	 * StillFrameSource.sortExtensions.
	 */
	public static String[] getPixmapExtensions() {
		if (PIXMAP_EXTENSIONS == null) {
			HashSet<String> set = new HashSet<String>();
			for (String mime: FrameSourceSinkRegistry.getSupportedSinkTypes())
				for (String ext: MIME.getExtensionsForWithoutDot(mime))
					set.add(ext);
			PIXMAP_EXTENSIONS = StillFrameSource.sortExtensions(set.toArray(new String[set.size()]));
		}
		return PIXMAP_EXTENSIONS;
	}
	
	@Override
	public Throwable getLastError() {
		return lastError;
	}
	
	@Override
	public IFrameSink newSinkInstance() {
		return new StillFrameStreamSink();
	}

	/**
	 * Converts frames to 8-bit grey before they are written.
	 * 
	 * @param writeGREY16asGREY8 <ul>
	 *  <li> {@literal true:} frames are written as grey8 </li>
	 *  <li> {@literal false:} frames are written unchanged </li>
	 * </ul>
	 */
	public void writeGREY16asGREY8(final boolean writeGREY16asGREY8) {
		this.writeGREY16asGREY8 = writeGREY16asGREY8;
	}
	
}
