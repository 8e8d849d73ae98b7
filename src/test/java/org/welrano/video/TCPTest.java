/*
 * Tests a TCP link between FrameSourceTCP, which listens on a port and keeps the last frame it
 * received, and FrameSinkTCP, which connects to it and sends each frame given to setFrame. One
 * test checks that frames of two pixel formats and sizes arrive byte for byte. The other checks
 * that a sink whose peer has gone records one error and then ignores later frames. Each test has
 * 10 s, and close runs after each one, shutting the sink before the source.
 */
package org.welrano.video;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.welrano.rcp.IDUtilities;

@Timeout(10)
class TCPTest {

	/**
	 * Both ends use loopback, so the tests need no network.
	 */
	static final InetAddress HOST = InetAddress.getLoopbackAddress();
	FrameSourceTCP source;
	FrameSinkTCP sink;

	@AfterEach
	void close() throws IOException {
		if (sink != null)
			sink.close();
		if (source != null)
			source.close();
	}

	private static Frame filled(Frame f) {
		// Byte i becomes i * 7 + 1, truncated to a byte. Frames of different sizes therefore
		// differ, and a partial frame does not match a whole one.
		for (int i = 0; i < f.pixels.capacity(); i++)
			f.pixels.put(i, (byte) (i * 7 + 1));
		return f;
	}

	private static boolean same(Frame a, Frame b) {
		return a.getClass() == b.getClass() && a.dimI == b.dimI && a.dimJ == b.dimJ && a.dimK == b.dimK
				&& Arrays.equals(a.pixels.array(), b.pixels.array());
	}

	@Test
	void framesOfEachSizeArriveWhole() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a port number that the OS had free at that
		// moment.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		source = new FrameSourceTCP(port);
		// One 5 s deadline covers connecting and the arrival of both frames.
		long deadline = System.currentTimeMillis() + 5000;
		while (sink == null) {
			try {
				sink = new FrameSinkTCP(HOST, port);
			} catch (ConnectException e) {
				// the receiver's server thread is not listening yet
				assertTrue(System.currentTimeMillis() < deadline, "receiver listens");
				Thread.sleep(10);
			}
		}
		// The sink reports the id derived from its own class, not one taken from the receiver.
		assertEquals(IDUtilities.id(FrameSinkTCP.class), sink.getId(), "not the receiver's id");
		// 300 needs both bytes of the header's 16-bit size
		for (Frame sent : new Frame[] { filled(new RGB8Frame(3, 2, 1)), filled(new RGBA8Frame(300, 2, 1)) }) {
			sink.setFrame(sent);
			assertNull(sink.getLastError());
			// The source may still hold the previous frame, so it is polled until the frame just
			// sent is current.
			while (!same(source.getFrame(0), sent)) {
				assertTrue(System.currentTimeMillis() < deadline, "frame " + sent.dimI + " arrives");
				Thread.sleep(5);
			}
		}
	}

	@Test
	void sinkWhoseReceiverIsGoneRecordsTheErrorAndStops() throws Exception {
		// A one-connection server stands in for the receiver, so it can be closed on purpose.
		try (ServerSocket server = new ServerSocket(0, 1, HOST)) {
			sink = new FrameSinkTCP(HOST, server.getLocalPort());
			try (Socket receiver = server.accept()) {
				// Linger 0 makes the close send a reset, so the sink's later writes fail instead
				// of filling buffers.
				receiver.setSoLinger(true, 0);
			}
		}
		Frame frame = filled(new RGB8Frame(64, 64, 1));
		long deadline = System.currentTimeMillis() + 5000;
		// The first writes may still succeed into local buffers, so frames are sent until an error
		// is recorded.
		while (sink.getLastError() == null) {
			assertTrue(System.currentTimeMillis() < deadline, "error recorded");
			sink.setFrame(frame);
			Thread.sleep(5);
		}
		Throwable error = sink.getLastError();
		// The position is moved, so that any later read of the buffer by the closed sink would
		// show.
		frame.pixels.position(5);
		sink.setFrame(frame);
		// a closed sink neither writes (a new error) nor touches the frame
		assertSame(error, sink.getLastError());
		assertEquals(5, frame.pixels.position());
	}
}
