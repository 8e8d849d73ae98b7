/*
 * Serves frames that arrive over TCP. The constructor starts a daemon thread that accepts
 * connections on the given port and starts one daemon Session thread for each client. Each session
 * reads a header of three big-endian 16-bit dimensions and a one-byte pixel size. When the header
 * differs from the current frame, the session installs a new frame, then copies the stream into
 * that frame's pixel buffer. The dim and frame fields are written by session threads and read by
 * callers through the IFrameSource getters.
 */
package org.welrano.video;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.welrano.io.IOUtilities;
import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;

/** TCP Frame Listener Server
 * 
 */
public final class FrameSourceTCP implements IFrameSource,Runnable {

	final static Log log = Activator.getDefault().log;

	private final static String ID = IDUtilities.id(FrameSourceTCP.class);

	class Session extends Thread {
		InputStream in;
		public Session( Socket socket ) throws IOException {
			super("FrameSourceTCP:"+socket.toString());
			this.in = socket.getInputStream();
			setDaemon(true);
			start();
		}
		// reads a big-endian unsigned 16-bit value
		private int readShort() throws IOException {
			int a = in.read();
			if ( a<0 ) throw new EOFException();
			int b = in.read();
			if ( b<0 ) throw new EOFException();
			return (a<<8)|b;
		}
		// --- implementation of Runnable
		@Override
		public void run() {
			try {
				for (;;) {
					// Header layout: dimI, dimJ, dimK as unsigned 16-bit values, then one
					// pixel-size byte. If the stream ends on the pixel-size byte, read returns -1,
					// which is later rejected as an unsupported pixel size.
					int dimI = readShort();
					int dimJ = readShort();
					int dimK = readShort();
					int pixelSize = in.read();
					if (dimI != frame.dimI || dimJ != frame.dimJ || dimK != frame.dimK
							|| pixelSize != frame.pixelSize) {
						// The product is computed in long so it cannot overflow. For example,
						// 1920x1080x1x3 is 6,220,800 bytes and is accepted, while
						// 65535x65535x65535x4 is far beyond Integer.MAX_VALUE and is rejected.
						long frameBytes = (long)dimI * dimJ * dimK * pixelSize;
						if (frameBytes > Integer.MAX_VALUE) {
							throw new IOException("Frame too large:" + dimI + "x" + dimJ + "x" + dimK + "x" + pixelSize);
						}
						dim = new Dimensions(dimI,dimJ,dimK);
						if (pixelSize == 3) {
							frame = new RGB8Frame(dim);
						} else if (pixelSize == 4) {
							frame = new RGBA8Frame(dim);
						} else {
							throw new IOException("Unsupported pixel size:" + pixelSize);
						}
					}
					// The buffer is cleared before each copy so every pass refills it.
					frame.pixels.clear();
					IOUtilities.copy(in, frame.pixels);
				}
			} catch (Exception e) {
				// Any read or format error ends only this session; the server keeps accepting.
				log.warning(e);
			} finally {
				IOUtilities.closeWithoutException(in);
			}
		}
	}
	/**
	 * Starts at 1x1x1 with a matching RGB8Frame, so the getters and getFrame return usable values
	 * before any client connects.
	 */
	Dimensions dim = new Dimensions(1,1,1);
	private int port;
	Frame frame;
	private boolean running = true;
	private double merit;
	private ServerSocket socket;

	public FrameSourceTCP(int port) {
		this.port = port;
		this.frame = new RGB8Frame(this.dim);
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		try {
			socket = new ServerSocket(port);
			// After close sets running to false, the closed socket makes accept throw, and that
			// exception lands in the catch below.
			while (running) {
				new Session(socket.accept());
			}
		}
		catch( Exception e) {
			log.severe("Could not open server socket on port "+ port,e);
		}
	}

	@Override
	public void close() throws IOException {
		running = false;
		socket.close();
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
	public Frame getFrame(double startTime) {
		// startTime is ignored; callers always get the most recently installed frame.
		frame.modified();
		return frame;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getNominalLengthInMillis() {
		return Integer.MAX_VALUE;
	}

	@Override
	public float getNominalFramesPerSecond() {
		return 25f;
	}

	@Override
	public void open(File file) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void open(InputStream in, String ext) {
		throw new UnsupportedOperationException();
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
	public String toString() {
		return "FrameSourceTCP:"+port;
	}
	@Override
	public IFrameSource newSourceInstance() {
		return new FrameSourceTCP(port);
	}
}
