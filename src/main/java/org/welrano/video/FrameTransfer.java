/*
 * Pushes frames from one source to a set of sinks. transfer fetches a single frame at the given
 * offset and hands that same frame to every attached sink, logging any exception instead of
 * throwing it. Setting the source, including from the constructor, immediately transfers the frame
 * at offset 0.
 */
package org.welrano.video;

import org.welrano.rcp.Log;
import org.welrano.util.ArrayUtilities;

public class FrameTransfer {

	private final static Log log = Activator.getDefault().log;

	IFrameSource source;
	IFrameSink[] sinks = new IFrameSink[0];

	/** Constructor.
	 * Due to the constructor signature a IFrameSource needs to be provided in any case. 
	 * @param source IFrameSource for frames
	 */
	public FrameTransfer(IFrameSource source) {
		super();
		if ( source == null ) throw new NullPointerException();
		setSource(source);
	}

	public void attach(IFrameSink target) {
		// The identity check means a sink attached twice is held only once.
		for (IFrameSink t : sinks) {
			if (t == target) {
				return;
			}
		}
		sinks = ArrayUtilities.append(sinks,target);
	}

	public void detach(IFrameSink target) {
		sinks = ArrayUtilities.remove(sinks, target);
	}

	public void transfer(double timeOffset) {
		try {
			Frame frame = source.getFrame(timeOffset);
			for (IFrameSink target : sinks) {
				target.setFrame(frame);
			}
		} catch (Exception e) {
			log.warning(e);
		}
	}

	public void setSource(IFrameSource aSource) {
		source = aSource;
		transfer(0d);
	}

	public int getNominalLengthInMillis() {
		return source.getNominalLengthInMillis();
	}

	public IFrameSource getSource() {
		return source;
	}
	
	
}
