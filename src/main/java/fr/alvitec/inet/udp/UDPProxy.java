package fr.alvitec.inet.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Relays datagrams between clients and one server in both directions. Each packet is dropped with
 * probability fail or delayed before it is sent on.
 */
public class UDPProxy {

	// will be used for creating ByteBuffer and DatagramPacket
	static final int bufferSize = 1024;

	// The UDPProxy will receive datagram packets on this socket
	private final DatagramSocket clientDS;

	// The input queue is a queue of packets to send to the server
	// The output queue is a queue of packets to send to the client
	// The datagram packet we don't want to send immediately we put in a queue
	// to send it at certain time ( between 0 ms and window ms)
	// The queue give a natural swapping.
	
	private final TimedstampPriorityQueue<DatagramPacket> outputQueue; // packets to send to the client
	private final TimedstampPriorityQueue<DatagramPacket> inputQueue; // packets to send to the server

	
	// Each client gets its own socket towards the server.
	// The map is Adress + port -> socket
	private final Map<SocketAddress, DatagramSocket> map;
	
	// Listening port of the proxy
	private final int localPort;

	// The server that we want to send packets to.
	private final SocketAddress serverSocketAddress;
	
	// Maximum number of ms that a UDP packet can be delayed
	private final int windows;
	
	// Probability out of 1 of a packet to be loose
	private final float fail;
	
	// If we swap randomly the packets according to a random delay window.
	// The queue of output does the swap
	private final boolean swap;

	// print long variable instead of ascii
	private final boolean printLong;

	// The proxy's threads, and those they start, so that kill() can interrupt them
	private final ThreadGroup threads;

	/*
	 * Class creating a thread to put every packet received by the socket in the
	 * output queue
	 */
	class serverToOutput implements Runnable {
		final DatagramSocket ds;
		final SocketAddress sa;

		/* ds is the socket towards the server, sa the client address */
		serverToOutput(DatagramSocket ds, SocketAddress sa) {
			this.ds = ds;
			this.sa = sa;
		}

		/*
		 * Waiting for a datagram packet from the server and putting it in the
		 * output queue.
		 */
		public void run() {
			while (true) {
				// A fresh buffer is needed for each packet because the packet itself is queued and
				// sent later. Reusing one buffer would overwrite data still waiting in the queue.
				DatagramPacket dp = new DatagramPacket(new byte[bufferSize], bufferSize);
				try {
					ds.receive(dp);
					// Readdresses the reply to its client so that clientDS.send in outputToClient
					// delivers it there.
					dp.setSocketAddress(sa);
					addToQueue(outputQueue, dp);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	/*
	 * Create a proxy listening on localPort and forwarding to serverName:serverPort
	 */
	public UDPProxy(int localPort, String serverName, int serverPort, float fail, int windows, boolean swap,
			boolean printLong) throws SocketException {
		this.localPort = localPort;
		clientDS = new DatagramSocket(localPort);
		serverSocketAddress = new InetSocketAddress(serverName, serverPort);
		outputQueue = new TimedstampPriorityQueue<>();
		inputQueue = new TimedstampPriorityQueue<>();
		map = new HashMap<>();
		this.windows = windows;
		this.fail = fail;
		this.swap = swap;
		this.printLong = printLong;
		threads = new ThreadGroup("UDPProxy " + localPort);
	}

	/*
	 * Add the datagram packet to the right queue, if the proba is ok
	 */
	private void addToQueue(TimedstampPriorityQueue<DatagramPacket> queue, DatagramPacket dp) {
		String dir;
		String to;
		String from;
		// The direction is told by which queue instance was passed in.
		if (queue == inputQueue) {
			dir = "==> ";
			to = " to server";
			from = " from " + dp.getSocketAddress();
		} else {
			dir = "<== ";
			to = " to " + dp.getSocketAddress();
			from = " from server";
		}

		// Math.random() lies in [0,1), so fail 0 never drops a packet and fail 1 always does.
		if (Math.random() < fail) {
			System.out.println(dir + "Dropping packet " + packetToString(dp) + from);
			return;
		}
		// Compute it's delay
		int delay = windows;
		if (swap) {
			// With swap the delay is uniform in [0, windows) ms, so a later packet can overtake an
			// earlier one.
			delay = (int) (Math.random() * windows);
		}

		queue.put(dp, delay, TimeUnit.MILLISECONDS);
		System.out.println(dir + "Packet " + packetToString(dp) + " going out in " + delay + "ms" + to);
	}

	/*
	 * Handle the Packet's proxy forwarding
	 */
	public void launch() {
		System.out.println("Starting Proxy on port " + localPort + " to " + serverSocketAddress);
		System.out.println("Probability of rejection a packet : " + fail);
		System.out.println("Delay window : " + windows + "ms");
		System.out.println("Swapping packets : " + swap);
		System.out.println();

		// Receive
		Runnable clientToInput = new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						DatagramPacket dp = new DatagramPacket(new byte[bufferSize], bufferSize);
						// Blocks until a datagram arrives. A socket error ends this thread.
						clientDS.receive(dp); // bloquant
						addToQueue(inputQueue, dp);
					}
				} catch (IOException e) {
					e.printStackTrace();
					kill();
					return;
				}
			}
		};

		// Output the packet received by serverToOutput to the client
		Runnable outputToClient = new Runnable() {
			@Override
			public void run() {
				while (true) {
					DatagramPacket dp;
					try {
						dp = outputQueue.get();
						clientDS.send(dp);
						System.out.println("<== Sending pack " + packetToString(dp) + " to " + dp.getSocketAddress());
					} catch (IOException | InterruptedException e) {
						kill();
						return;
					}
				}
			}
		};

		// Get the packet from inputQueue and forward it to the server
		// simultaneously launch a thread doing the reverse task
		Runnable inputToServer = new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						DatagramPacket dp = inputQueue.get();
						SocketAddress sa = dp.getSocketAddress();
						// Each client address gets its own socket, so replies arriving on it can
						// be mapped back to that client. Only this thread touches the map.
						DatagramSocket ds = map.get(sa);
						if (ds == null) {
							DatagramSocket dsn = new DatagramSocket();
							map.put(sa, dsn);
							serverToOutput t = new serverToOutput(dsn, sa);
							new Thread(t).start();
							ds = dsn;
						}

						// The same packet object is readdressed here, which is why the client
						// address was saved in sa first.
						dp.setSocketAddress(serverSocketAddress);
						ds.send(dp);
						System.out.println("==> Packet " + packetToString(dp) + " going to server" + " from " + sa);
					} catch (IOException | InterruptedException | IllegalArgumentException e) {
						e.printStackTrace();
						// This thread ends, so no client socket is used again: close them all.
						for (DatagramSocket dsc : map.values()) {
							dsc.close();
						}
						kill();
						return;
					}
				}
			}
		};

		// Launch the threads
		(new Thread(threads, clientToInput)).start();
		(new Thread(threads, inputToServer)).start();
		(new Thread(threads, outputToClient)).start();
	}

	/*
	 * Stop the proxy. The interrupted inputToServer thread closes the clients' sockets, which ends
	 * their serverToOutput threads. Calling it again does no harm.
	 */
	protected void kill() {
		clientDS.close();
		threads.interrupt();
	}

	public String packetToString(DatagramPacket dp) {
		// Packets are shown as longs only when their length is a multiple of 8. For example, 16
		// bytes print as two longs, while 12 bytes fall back to text.
		if (dp.getLength() % 8 == 0 && printLong) {
			String s = "[ ";
			for (int c = 0; c < dp.getLength(); c += 8) {
				s += Converter.byteArrayToLong(dp.getData(), c) + " ";
			}
			return s + "]";
		}

		// The text is decoded with the platform default charset.
		return new String(dp.getData(), 0, dp.getLength());
	}

	public static void usage() {
		System.out.println("ProxyUDP [options] port1 address port2");
		System.out.println("");
		System.out.println("The proxy listen on UDP port1 and forwards to address:port2");
		System.out.println("Options");
		System.out.println("-l float between 0.0 and 1.0 which is the probability to drop a packet (default 0.1)");
		System.out.println("-w int giving the delay window in ms (default 300)");
		System.out.println("-no-swap disable swapping");
		System.out.println("-long treat the content of packets as longs");
	}

	/*
	 * Parse the arguments and enter every string in the map
	 */
	public static int parseArgs(String[] args, Map<String, String> options, Map<String, Boolean> descOptions) {
		// Options mapped to true take the next argument as their value. Options mapped to false
		// are flags stored with "". Any other argument is stored under "0", "1", ... in order.
		// Returns the count of those arguments, or -1 if a valued option is the last argument.
		int num = 0;
		for (int c = 0; c < args.length;) {
			if (descOptions.containsKey(args[c])) {
				if (descOptions.get(args[c])) {
					if (c + 1 < args.length) {
						options.put(args[c], args[c + 1]);
						c += 2;
					} else {
						return -1;
					}
				} else {
					options.put(args[c], "");
					c++;
				}
			} else {
				options.put(Integer.toString(num), args[c]);
				num++;
				c++;
			}
		}

		return num;
	}

	public static void main(String[] args) throws IOException {
		Map<String, Boolean> descOptions = new HashMap<>();
		descOptions.put("-l", new Boolean(true));
		descOptions.put("-w", new Boolean(true));
		descOptions.put("-no-swap", new Boolean(false));
		descOptions.put("-long", new Boolean(false));

		Map<String, String> options = new HashMap<>();
		// Defaults, replaced when the option is given.
		options.put("-l", "0.1");
		options.put("-w", "300");

		// return the number of argument if we don't have the right number return
		// usage
		int numArgs = parseArgs(args, options, descOptions);
		// A return of -1 also lands here and prints the usage.
		if (numArgs != 3) {
			usage();
			return;
		}

		System.out.println(options);

		UDPProxy proxy;
		try {
			// For flags, only their presence matters: swap is on unless -no-swap was given.
			proxy = new UDPProxy(Integer.parseInt(options.get("0")), options.get("1"), Integer.parseInt(options.get("2")),
					Float.parseFloat(options.get("-l")), Integer.parseInt(options.get("-w")),
					!options.containsKey("-no-swap"), options.containsKey("-long"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		proxy.launch();
	}
}
