/*
 * Streams frames to a TCP peer; the connection opens in the constructor. Each setFrame writes a
 * 7-byte header and then the pixel data: two bytes for each of the three dimensions, then one for
 * the pixel size. The first write failure records the error and closes the sink, after which
 * setFrame returns without writing.
 */
package org.welrano.video;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.welrano.io.IOUtilities;
import org.welrano.rcp.IDUtilities;
import org.welrano.util.IntegerUtilities;

public class FrameSinkTCP implements IFrameSink {

	private static final String ID = IDUtilities.id(FrameSinkTCP.class);

	private double merit;

	private Dimensions dim = new Dimensions(0, 0, 0);

	private OutputStream out;

	private boolean closed;

	private Socket socket;

	private Throwable lastError;

	public FrameSinkTCP(final InetAddress host, final int port) throws IOException {
		socket = new Socket(host, port);
		out = socket.getOutputStream();
	}

	@Override
	public void configure(final int dimI, final int dimJ, final int dimK) {
		dim = new Dimensions(dimI, dimJ, dimK);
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
	public void setFrame(final Frame f) {
		if (closed)
			return;
		lastError = null;
		// The frame's own dimensions replace the configured ones whenever they differ, so
		// configure only matters until the first frame arrives.
		if (f.dimI != dim.i() || f.dimJ != dim.j() || f.dimK != dim.k())
			dim = new Dimensions(f.dimI, f.dimJ, f.dimK);
		try {
			// Each dimension goes out as bits8_15 then bits0_7; write(int) sends only the low 8
			// bits of its argument.
			out.write(IntegerUtilities.bits8_15(dim.i()));
			out.write(IntegerUtilities.bits0_7(dim.i()));
			out.write(IntegerUtilities.bits8_15(dim.j()));
			out.write(IntegerUtilities.bits0_7(dim.j()));
			out.write(IntegerUtilities.bits8_15(dim.k()));
			out.write(IntegerUtilities.bits0_7(dim.k()));
			out.write(f.pixelSize);
			f.pixels.clear();
			IOUtilities.copy(f.pixels, out);
			out.flush();
		} catch (Exception e) {
			lastError = e;
			close();
		}
	}

	@Override
	public boolean isC3DNode() {
		return false;
	}

	@Override
	public String getId() {
		return ID;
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
	public void close() {
		IOUtilities.closeWithoutException(out);
		IOUtilities.closeWithoutException(socket);
		closed = true;
	}

	@Override
	public Throwable getLastError() {
		return lastError;
	}

	/**
	 * Opens a fresh connection to the same address and port; returns null if connecting fails.
	 */
	@Override
	public IFrameSink newSinkInstance() {
		try {
			return new FrameSinkTCP(socket.getInetAddress(), socket.getPort());
		} catch (Throwable t) {
			// ignore
		}
		return null;
	}
}
