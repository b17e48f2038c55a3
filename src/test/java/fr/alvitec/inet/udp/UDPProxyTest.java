/*
 * Runs UDPProxy end to end on loopback against an echo server that each test gets on a fresh port.
 * Tests start a proxy through main or through the constructor and launch, send from client
 * sockets, and check replies, loss, delay, ordering, printing and shutdown. The helpers pick free
 * ports, build the argument list and capture System.out. After each test, stop closes the server
 * socket, which ends the echo thread, and every client socket.
 */
package fr.alvitec.inet.udp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class UDPProxyTest {
	static final InetAddress loopback = InetAddress.getLoopbackAddress();

	// Echo server on loopback: sends each datagram back to its sender and keeps it in received.
	private DatagramSocket server;
	/**
	 * Each datagram the server got, so tests can count what crossed the proxy or learn the port
	 * the proxy sends from.
	 */
	private final BlockingQueue<DatagramPacket> received = new LinkedBlockingQueue<>();
	private final List<DatagramSocket> clients = new ArrayList<>();

	@BeforeEach
	void startServer() throws IOException {
		server = new DatagramSocket(0, loopback);
		Thread echo = new Thread(() -> {
			try {
				while (true) { // ends when stop() closes the socket
					// A new packet each round, since the one just received stays queued in
					// received and must not be overwritten.
					DatagramPacket dp = new DatagramPacket(new byte[UDPProxy.bufferSize], UDPProxy.bufferSize);
					server.receive(dp);
					received.add(dp);
					// The packet still carries its sender's address, so the echo goes back to the
					// proxy socket that forwarded it.
					server.send(dp);
				}
			} catch (IOException e) {
				return;
			}
		});
		echo.setDaemon(true);
		echo.start();
	}

	@AfterEach
	void stop() {
		server.close();
		clients.forEach(DatagramSocket::close);
	}

	/**
	 * Binds an ephemeral port and closes it at once; nothing holds the port afterwards, so it is
	 * only free until something else binds it.
	 */
	static int freePort() throws IOException {
		try (DatagramSocket ds = new DatagramSocket()) {
			return ds.getLocalPort();
		}
	}

	int startProxy(String... options) throws IOException {
		int port = freePort();
		List<String> args = new ArrayList<>(List.of(options));
		// Positionals follow the options: the proxy's own port, then the server address and port.
		args.addAll(List.of(Integer.toString(port), "127.0.0.1", Integer.toString(server.getLocalPort())));
		// Tests send right after this call, so main must return with the proxy already running.
		UDPProxy.main(args.toArray(new String[0]));
		return port;
	}

	DatagramSocket client() throws IOException {
		DatagramSocket c = new DatagramSocket(0, loopback);
		// A lost reply then fails the test after three seconds instead of hanging it.
		c.setSoTimeout(3000);
		clients.add(c);
		return c;
	}

	static void send(DatagramSocket c, int port, String s) throws IOException {
		// The length is the char count, which equals the byte count here because every string sent
		// is plain ASCII.
		c.send(new DatagramPacket(s.getBytes(), s.length(), loopback, port));
	}

	static String receive(DatagramSocket c) throws IOException {
		DatagramPacket dp = new DatagramPacket(new byte[UDPProxy.bufferSize], UDPProxy.bufferSize);
		c.receive(dp);
		return new String(dp.getData(), 0, dp.getLength());
	}

	static String printed(Executable action) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.execute();
		} finally {
			// Restored even if the action throws, so later tests print to the real stream.
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void relaysEachClientsDatagramsAndOnlyItsOwnReplies() throws IOException {
		// The -l value is the loss probability, as the test with -l 1 shows, so 0 lets every
		// datagram through.
		int port = startProxy("-l", "0", "-w", "50");
		DatagramSocket a = client(), b = client();
		send(a, port, "a1");
		send(b, port, "b1");
		send(a, port, "a2");
		send(b, port, "b2");
		// Compared as sets because the two replies may come back in either order; the point is
		// that a gets only a's replies.
		assertEquals(Set.of("a1", "a2"), Set.of(receive(a), receive(a)));
		assertEquals(Set.of("b1", "b2"), Set.of(receive(b), receive(b)));
		// All four reached the server, none lost or duplicated.
		assertEquals(4, received.size());
	}

	@Test
	void dropsEveryPacketWithProbabilityOne() throws Exception {
		int port = startProxy("-l", "1", "-w", "0");
		send(client(), port, "lost");
		// No arrival within half a second is taken as the datagram having been dropped.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void noSwapKeepsTheOrderAndDelaysEachWay() throws IOException {
		int port = startProxy("-l", "0", "-w", "200", "-no-swap");
		DatagramSocket c = client();
		long start = System.nanoTime();
		for (int i = 0; i < 5; i++) {
			send(c, port, "p" + i);
		}
		assertEquals("p0", receive(c));
		// At least 400 ms for the first reply means the 200 ms wait is applied on the way to the
		// server and again on the way back.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(400), "reply before the delay both ways");
		for (int i = 1; i < 5; i++) {
			assertEquals("p" + i, receive(c));
		}
	}

	@Test
	void printsLongsOnlyWithTheFlagAndAMultipleOfEightBytes() throws IOException {
		byte[] b = new byte[16];
		System.arraycopy(Converter.longToByteArray(1), 0, b, 0, 8);
		System.arraycopy(Converter.longToByteArray(-2), 0, b, 8, 8);
		// Only the last argument differs between the two proxies, and it is the flag that turns on
		// printing longs.
		UDPProxy withLong = new UDPProxy(0, "127.0.0.1", 9, 0, 0, true, true);
		// Sixteen bytes decode as the two longs 1 and -2.
		assertEquals("[ 1 -2 ]", withLong.packetToString(new DatagramPacket(b, 16)));
		// Twelve is not a multiple of eight, so even with the flag the bytes are printed as text.
		assertEquals("twelve bytes", withLong.packetToString(new DatagramPacket("twelve bytes".getBytes(), 12)));
		UDPProxy withoutLong = new UDPProxy(0, "127.0.0.1", 9, 0, 0, true, false);
		assertEquals("sixteen bytes...", withoutLong.packetToString(new DatagramPacket("sixteen bytes...".getBytes(), 16)));
	}

	@Test
	void killOrAnUnknownServerStopsTheProxy() throws Exception {
		int port = freePort();
		UDPProxy proxy = new UDPProxy(port, "127.0.0.1", server.getLocalPort(), 0, 0, true, false);
		proxy.launch();
		DatagramSocket c = client();
		send(c, port, "once");
		assertEquals("once", receive(c));
		// The server sees the proxy's outbound socket as the sender, so kill must free this port
		// too.
		int towardsServer = received.take().getPort();
		proxy.kill();
		assertTrue(canBindSoon(port));
		assertTrue(canBindSoon(towardsServer));
		// Shorter timeout because no reply is expected once the proxy is killed.
		c.setSoTimeout(300);
		send(c, port, "after");
		assertThrows(SocketTimeoutException.class, () -> receive(c));

		// An unresolved server name can't be sent to: the proxy stops rather than queue packets forever.
		int unknown = freePort();
		// The .invalid top-level domain is reserved and never resolves.
		UDPProxy.main(new String[] { "-l", "0", "-w", "0", Integer.toString(unknown), "nosuchhost.invalid", "9" });
		send(c, unknown, "unsent");
		assertTrue(canBindSoon(unknown));
	}

	// A closed socket frees its port once the thread blocked on it has woken, so this retries a while.
	static boolean canBindSoon(int port) throws InterruptedException {
		// 300 tries 10 ms apart gives the closing sockets about three seconds.
		for (int i = 0; i < 300; i++) {
			try (DatagramSocket ds = new DatagramSocket(port)) {
				return true;
			} catch (SocketException e) {
				Thread.sleep(10);
			}
		}
		return false;
	}

	@Test
	void parseArgsSortsFlagsValuedOptionsAndPositionals() {
		// True marks an option that takes the next argument as its value, and false marks a bare
		// flag.
		Map<String, Boolean> desc = Map.of("-l", true, "-long", false);
		Map<String, String> options = new HashMap<>();
		// The result is the count of positionals, here 9300 and host.
		assertEquals(2, UDPProxy.parseArgs(new String[] { "9300", "-l", "0.5", "-long", "host" }, options, desc));
		// Positionals are keyed by their index as a string, and a flag maps to the empty string.
		assertEquals(Map.of("0", "9300", "-l", "0.5", "-long", "", "1", "host"), options);
		// A valued option with nothing after it makes parseArgs return -1.
		assertEquals(-1, UDPProxy.parseArgs(new String[] { "9300", "-l" }, new HashMap<>(), desc));
	}

	@Test
	void mainPrintsTheUsageForAWrongCountOfArguments() throws Throwable {
		String out = printed(() -> UDPProxy.main(new String[] { "9300", "localhost" }));
		// Two positionals instead of the three required should print the usage line.
		assertTrue(out.contains("ProxyUDP [options] port1 address port2"), out);
	}
}
