/*
 * Base for frame filters that sit in front of another IFrameSource. Open, close, timing and
 * dimensions pass through to the wrapped source. getFrame fetches the source frame, lets the
 * subclass's filter write into an output frame, and marks that frame modified. setSource must run
 * before getFrame and reads the source's dimensions, so the source must report them at that point.
 */
package org.welrano.video.filter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.welrano.adapters.AdaptableHelper;
import org.welrano.adapters.ObjectAdapterFactory;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.Flags;
import org.welrano.rcp.IDUtilities;
import org.welrano.video.Frame;
import org.welrano.video.IFrameSource;
import org.welrano.video.RGB8Frame;
import org.welrano.video.RGBA8Frame;
import org.eclipse.swt.widgets.Composite;

public abstract class Filter extends AdaptableHelper implements IFrameSource {

	protected final static byte B0 = 0;

	private IFrameSource source;

	/**
	 * Reused across getFrame calls; setOutputDim nulls it so the next call allocates a frame at
	 * the new size.
	 */
	private Frame outframe;

	private String id;

	private int dimI, dimJ, dimK;

	@AdaptableField(name = "Name", flags = { Flags.Flag.GUI_READONLY, Flags.Flag.LABEL })
	public String name;

	private double merit;

	protected Filter(String name) {
		this.name = name;
		id = IDUtilities.id(getClass());
	}

	protected Filter(String name, IFrameSource delegate) {
		this(name);
		setSource(delegate);
	}

	public void setSource(IFrameSource source) {
		this.source = source;
		setOutputDim(source.getDimI(), source.getDimJ(), source.getDimK());
	}

	public void setOutputDim(int dimI, int dimJ, int dimK) {
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.dimK = dimK;
		this.outframe = null;
	}

	public abstract boolean hasGUI();

	public final void createPartControl(final Composite parent) {
		ObjectAdapterFactory.createInputFields(parent, this);
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public int getDimI() {
		return this.dimI;
	}

	@Override
	public int getDimJ() {
		return this.dimJ;
	}

	@Override
	public int getDimK() {
		return this.dimK;
	}

	@Override
	public Frame getFrame(double time) throws IOException {
		Frame inframe = source.getFrame(time);
		// A new output is allocated when none exists or the input's pixel size changes: 4 bytes
		// per pixel gives RGBA, anything else RGB. Callers get the same object back each time, so
		// the next call overwrites it.
		if (outframe == null || outframe.pixelSize != inframe.pixelSize) {
			if (inframe.pixelSize == 4)
				outframe = new RGBA8Frame(dimI, dimJ, dimK);
			else
				outframe = new RGB8Frame(dimI, dimJ, dimK);
		}
		int lengthInMillis = getNominalLengthInMillis();
		// Example: time 0.5 on a source of 10000 ms gives 5000.
		int timeInMSec = (int) (time * lengthInMillis);
		filter(inframe, outframe, timeInMSec);
		outframe.modified();
		return outframe;
	}

	protected abstract void filter(Frame inframe, Frame frame, int timeInMSec);

	@Override
	public int getNominalLengthInMillis() {
		return source.getNominalLengthInMillis();
	}

	@Override
	public float getNominalFramesPerSecond() {
		return source.getNominalFramesPerSecond();
	}

	@Override
	public void open(File file) throws IOException {
		source.open(file);
	}

	@Override
	public void open(InputStream stream, String extension) throws IOException {
		source.open(stream, extension);
	}

	@Override
	public final String getId() {
		return id;
	}

	@Override
	public double getMerit() {
		return merit;
	}

	@Override
	public void setMerit(double merit) {
		this.merit = merit;
	}

	public abstract String getDescription();

	@Override
	public IFrameSource newSourceInstance() {
		try {
			// Needs an accessible no-argument constructor; any failure gives null.
			return getClass().newInstance();
		} catch (Throwable t) {
			return null;
		}
	}
}
