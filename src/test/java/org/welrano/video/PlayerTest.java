/*
 * Drives FrameSourcePlayer under its real-time, streaming and synchronous time bases. Source
 * records every position it is asked for, and Sink records every frame it is sent. Each test keeps
 * its player in the player field so that dispose can end it after the test. Listener calls and
 * position changes are queued on the SWT Display, so await runs the Display's events while it
 * polls.
 */
package org.welrano.video;

import static org.junit.jupiter.api.Assertions.*;
import static org.welrano.video.FrameSourcePlayer.TimeBase.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.*;

@Timeout(10)
class PlayerTest {

	static Display display;
	FrameSourcePlayer player;

	/** A source of frames of equal length that records the positions asked of it. */
	static class Source extends MemoryFrameSource {
		final List<Frame> frames = new ArrayList<>();
		final List<Double> positions = new ArrayList<>();

		Source(int count, int millisEach) {
			for (int i = 0; i < count; i++) {
				frames.add(new RGB8Frame(1, 1, 1));
				addFrame(frames.get(i), millisEach);
			}
		}

		@Override
		public synchronized Frame getFrame(double pos) {
			// Recording every position lets a test compare what two sources were asked for.
			positions.add(pos);
			return super.getFrame(pos);
		}
	}

	static class Sink implements IFrameSink {
		/**
		 * Player threads add frames while the test thread reads the size, so the list is
		 * copy-on-write.
		 */
		final List<Frame> frames = new CopyOnWriteArrayList<>();
		public void setFrame(Frame f) { frames.add(f); }
		public double getMerit() { return 0; }
		public boolean isC3DNode() { return false; }
		public void setMerit(double m) {}
		public void configure(int i, int j, int k) {}
		public Throwable getLastError() { return null; }
		public String getId() { return "test"; }
		public int getDimI() { return 0; }
		public int getDimJ() { return 0; }
		public int getDimK() { return 0; }
		public IFrameSink newSinkInstance() { return null; }
		public void close() {}
	}

	@BeforeAll
	static void createDisplay() {
		// The test thread must own the Display before a player thread queues positionChanged on it.
		display = Display.getDefault();
	}

	@AfterEach
	@Timeout(5)
	void dispose() {
		// Ends the player's thread so it cannot outlive the test; player stays null if a test
		// built none.
		if (player != null)
			player.disposePlayer();
	}

	private Sink play(int fps, FrameSourcePlayer.TimeBase base, Source source, IProgressMonitor monitor) {
		player = new FrameSourcePlayer(fps, true, base, monitor);
		Sink sink = new Sink();
		player.addSource(source).attach(sink);
		return sink;
	}

	/** Polls, running the Display's events, until done or 3 s have passed. */
	private static void await(BooleanSupplier done, String what) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 3000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, what);
			// All pending events are run before sleeping, so that listener calls queued by the
			// player thread take place.
			while (display.readAndDispatch())
				;
			Thread.sleep(5);
		}
	}

	@Test
	void realTimeMovesHoldsStopsAndEnds() throws Exception {
		// A single frame of 10 s makes the position move slowly at 50 fps.
		Sink sink = play(50, REAL_TIME, new Source(1, 10_000), null);
		PlayerState state = player.getState();
		player.play();
		await(() -> state.getPosition() > 0 && !sink.frames.isEmpty(), "position moves, frames sent");
		player.pause();
		Thread.sleep(40); // a step under way may still land
		double held = state.getPosition();
		int sent = sink.frames.size();
		Thread.sleep(200);
		assertEquals(held, state.getPosition());
		assertEquals(sent, sink.frames.size());
		player.play();
		await(() -> state.getPosition() != held, "moves again");
		// the 200 ms paused (0.02 of the length) are not played over
		assertTrue(state.getPosition() - held < 0.015, state.getPosition() + " after " + held);
		player.stop();
		Thread.sleep(60);
		assertEquals(0, state.getPosition());
		// The thread is taken before disposePlayer so that the test can then check that it ended.
		Thread thread = ((RealTimePlayer) player.getTimeBase()).player;
		assertTimeoutPreemptively(Duration.ofSeconds(2), player::disposePlayer);
		thread.join(1000);
		assertFalse(thread.isAlive());
	}

	@Test
	void realTimeResumesWhereItWasAtAnyScale() throws Exception {
		play(50, REAL_TIME, new Source(1, 10_000), null);
		PlayerState state = player.getState();
		((RealTimePlayer) player.getTimeBase()).setTimeScale(2);
		state.setPosition(0.25);
		player.play();
		await(() -> state.getPosition() != 0.25, "moves");
		assertTrue(state.getPosition() - 0.25 < 0.05, state.getPosition() + " after 0.25");
	}

	@Test
	void aStateSetAgainAfterNoneEndsTheThreadBefore() throws Exception {
		for (FrameSourcePlayer.TimeBase base : new FrameSourcePlayer.TimeBase[] { REAL_TIME, STREAMING }) {
			play(50, base, new Source(1, 1000), null);
			PlayerState state = player.getState();
			player.setState(null);
			player.setState(state);
			// This is the thread started by the first null-then-state cycle; the second cycle must
			// end it rather than run alongside it.
			Thread before = base == REAL_TIME ? ((RealTimePlayer) player.getTimeBase()).player
					: ((StreamingPlayer) player.getTimeBase()).player;
			player.setState(null);
			player.setState(state);
			before.join(1000);
			assertFalse(before.isAlive(), base + " runs one thread");
			player.disposePlayer();
		}
	}

	@Test
	void synchronousPlaysEveryStepInTheCallerAndReportsSeconds() {
		int[] seconds = { 0 };
		Source source = new Source(50, 40);
		Sink sink = play(25, SYNCHRONOUS, source, new NullProgressMonitor() {
			@Override
			public void worked(int work) {
				seconds[0] += work;
			}
		});
		player.play();
		// A synchronous play returns only after reaching the end. At 25 fps over 2000 ms, each of
		// the 50 steps falls in one 40 ms frame, so the sink gets all 50 source frames in order.
		assertEquals(1.0, player.getState().getPosition());
		assertEquals(source.frames, sink.frames);
		// The monitor's worked units add up to whole seconds of the timeline.
		assertEquals(2, seconds[0], "seconds of a 2000 ms timeline");
	}

	@Test
	void streamingTransfersOnlyWhilePlaying() throws Exception {
		Sink sink = play(50, STREAMING, new Source(1, 1000), null);
		player.play();
		await(() -> sink.frames.size() >= 3, "frames while playing");
		player.pause();
		Thread.sleep(40); // a transfer under way may still land
		int sent = sink.frames.size();
		Thread.sleep(100);
		assertEquals(sent, sink.frames.size());
	}

	@Test
	void unalignedSourceOfHalfTheLengthGetsHalfThePosition() {
		player = new FrameSourcePlayer(25, false, SYNCHRONOUS, new NullProgressMonitor());
		Source whole = new Source(50, 40), half = new Source(25, 40);
		player.addSource(whole);
		player.addSource(half);
		// The longer source sets the length: 50 * 40 = 2000 ms, against 25 * 40 = 1000 ms for the
		// shorter one.
		assertEquals(2000, player.getState().getNominalLengthInMilliseconds(), "a shorter source keeps the length");
		player.play();
		// Each position the half-length source is asked for is half of the whole source's position
		// at the same step.
		assertEquals(whole.positions.stream().map(p -> p / 2).toList(), half.positions);
	}

	@Test
	void stateListenersHearChangesAndPositionOnTheDisplayThread() throws Exception {
		player = new FrameSourcePlayer(50, true, REAL_TIME);
		PlayerState state = player.getState();
		List<String> heard = new CopyOnWriteArrayList<>();
		AtomicReference<Thread> positionThread = new AtomicReference<>();
		state.addPlayerListener(new IPlayerListener() {
			public void play(PlayerState s) { heard.add("play " + s.getState()); }
			public void pause(PlayerState s) { heard.add("pause " + s.getState()); }
			public void stop(PlayerState s) { heard.add("stop " + s.getState()); }
			public void positionChanged(PlayerState s, double p) { positionThread.set(Thread.currentThread()); }
			public void lengthInMillisChanged(PlayerState s, int l) { heard.add("length " + l); }
		});
		// Adding a source sets the length, so "length 10000" is heard before play.
		player.addSource(new Source(1, 10_000));
		state.play();
		await(() -> positionThread.get() != null, "positionChanged");
		// positionChanged must arrive on the Display's thread, not on the player's own thread.
		assertSame(display.getThread(), positionThread.get());
		state.pause();
		state.stop();
		assertEquals(List.of("length 10000", "play PLAY", "pause PAUSE", "stop STOP"), heard);
	}
}
