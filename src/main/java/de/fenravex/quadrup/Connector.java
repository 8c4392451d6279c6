/*
 * Pairs two peers over UDP by exchanging short codes that pack private IPv4 addresses and a port
 * offset from 4444. code() binds the receiving socket, starts five looping tasks (receive, control
 * handling, application handling, cleanup, send) and probes each local address by pinging itself;
 * its result is the code to hand to the other side. connect() decodes the peer's code into sender
 * addresses, confirms it with a ping and starts a keep-alive loop. Outgoing messages pass through
 * senderQueue to the send task, and replies are matched to their requests by id. Every task loops
 * while receiver.socket is non-null, so disconnect() stops them all.
 */
package de.fenravex.quadrup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Connector {
	protected final static Logger log = Logger.getLogger(Connector.class.getSimpleName());
	static {
		// Set in the static initializer so the single-line format is in place when this class
		// loads.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$td.%1$tm.%1$tY %1$tH:%1$tM:%1$tS %2$s %4$s: %5$s%6$s%n");
	}
	
	/**
	 * Holds one side's decoded addresses, their code and a UDP socket; its synchronized methods
	 * share a monitor with the send task's synchronized (sender) block.
	 */
	private static class Socket {
		public List<InetSocketAddress> addresses;
		public String code;
		public DatagramSocket socket;
		
		/**
		 * Decodes addresses joined by "y", with an optional "x" and a hex port offset; the prefix
		 * is chosen by segment length: 6 gives 10.x.x.x, 5 gives 172.(16+first digit).x.x, 4 gives
		 * 192.168.x.x, and any other length returns false.
		 */
		public synchronized boolean apply(String code) {
			try {
				String[] ipsAndPort = code.split("x");
				// "0114x2" gives port 4444 + 2 = 4446, while "0114" uses 4444.
				int port = ipsAndPort.length == 1 ? defaultPort : defaultPort + Integer.parseInt(ipsAndPort[1], 16);
				List<InetSocketAddress> addresses = new ArrayList<>();
				for (String ipCode: ipsAndPort[0].split("y")) {
					StringBuilder ip = new StringBuilder();
					if (ipCode.length() == 6) ip.append("10");
					else if (ipCode.length() == 5) { 
						ip.append("172.").append(16 + Integer.parseInt(ipCode.substring(0, 1), 16));
						ipCode = ipCode.substring(1);
					} else if (ipCode.length() == 4)
						ip.append("192.168");
					else
						return false;
					// Each two hex digits become one octet, so "0114" is traced as "192.168" +
					// ".1" + ".20".
					for (int pos = 0; pos < ipCode.length(); pos += 2)
						ip.append(".").append(Integer.parseInt(ipCode.substring(pos, pos + 2), 16));
					// Any parse error inside the loop is caught below, and the old addresses and
					// code are kept.
					addresses.add(new InetSocketAddress(ip.toString(), port));
				}
				this.addresses = addresses;
				this.code = code;
				return true;
			} catch (Exception ex) {
				log.warning("Code " + code + " could not be resolved");
				return false;
			}
		}
		
		public synchronized boolean apply(List<InetSocketAddress> addresses) {
			int port = -1;
			StringBuilder code = new StringBuilder();
			for (InetSocketAddress address: addresses) {
				String[] ip = address.getAddress().getHostAddress().split("\\.");
				// Non-IPv4 addresses such as IPv6 fail here, so whole lists containing them are
				// rejected.
				if (ip.length != 4) return false;
				if (code.length() > 0) code.append("y");
				int index = 0;
				if ("10".equals(ip[0])) 
					index = 1;
				else if ("172".equals(ip[0])) {
					code.append(Integer.toHexString(Integer.parseInt(ip[1]) - 16));
					index = 2;
				} else if ("192".equals(ip[0])) 
					index = 2;
				else
					return false;
				for (int i = index; i < ip.length; i++) {
					String hex = Integer.toHexString(Integer.parseInt(ip[i]));
					code.append((hex.length() == 1 ? "0" : "") + hex);
				}
				// Only the last address's port reaches the code, so all addresses are expected to
				// share one port.
				port = address.getPort();
			}
			// An empty list leaves port at -1 and is rejected.
			if (port == -1) return false;
			// Port 4446 adds "x2"; the default port adds nothing.
			if (port != defaultPort) code.append("x").append(Integer.toHexString(port - defaultPort));
			this.code = code.toString();
			this.addresses = new ArrayList<>(addresses);
			return true;
		}
		
		/**
		 * Forgets the peer but keeps the socket open, unlike disconnect().
		 */
		public synchronized void reset() {
			code = null;
			addresses = null;
		}
		
		/**
		 * Does nothing for a side that never opened a socket; a negative port rebinds to any free
		 * port.
		 */
		public synchronized void reconnect(int port, int timeout) {
			if (socket != null) {
				try {
					closeSocket();
					socket = (port >= 0) ? new DatagramSocket(port) : new DatagramSocket();
					socket.setSoTimeout(timeout);
					log.info("Socket reconnected for " + addresses);
				} catch (Exception ex) {
					log.warning("Could not reconnect socket for " + addresses + ": " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
				}
			}
		}
		
		private void closeSocket() {
			if (socket != null) {
				try {
					if (!socket.isClosed()) socket.close();
				} catch (Exception ex) {
					log.info("Exception while closing client socket: " + ex.getMessage());
				}
			}
		}
		
		/**
		 * Setting socket to null is what ends the task loops when this is the receiver.
		 */
		public synchronized void disconnect() {
			reset();
			closeSocket();
			socket = null;
		}

		public String toString() {
			return "Address: " + addresses + ", Code: " + code + ", Socket: " + socket;
		}
	}
	
	/**
	 * A payload plus an id that a reply reuses, so the sender can match replies; the sent and
	 * reply properties are set by the send and application-handling tasks.
	 */
	public static class Message {
		/**
		 * Ids start at a random value below 100000000 and only increase.
		 */
		private static final AtomicInteger idSeq = new AtomicInteger((int) (Math.random() * 100000000));
		public final String msg;
		public final BooleanProperty sent = new SimpleBooleanProperty(false);
		public final ObjectProperty<Message> reply = new SimpleObjectProperty<Message>();
		public final int id;
		public final long timestamp;
		
		public Message(String msg) {
			this(msg, idSeq.incrementAndGet());
		}
		private Message(String msg, int id) {
			this.msg = msg;
			this.id = id;
			this.timestamp = System.currentTimeMillis();
		}

		public Message reply(String msg) {
			return new Message(msg, id);
		}
		
		public String toString() { return msg + ", id " + id; }

		/**
		 * The wire form is "id|msg"; deserialize splits at the first '|' only, so msg may itself
		 * contain '|'.
		 */
		private String serialize() {
			return id + "|" + msg;
		}
		/**
		 * Returns null when no '|' is present; a non-numeric id throws, which lands in the receive
		 * task's catch.
		 */
		private static Message deserialize(String string) {
			int index = string.indexOf('|');
			if (index < 0) return null;
			return new Message(string.substring(index + 1), Integer.parseInt(string.substring(0, index)));
		}
	}
	
	private final static int defaultPort = 4444;
	private final static String ping = "ping";
	/**
	 * A pong is an empty reply carrying the ping's id; since it does not start with "ping", it
	 * reaches the application queue and is matched there to the waiting ping.
	 */
	private final static String pong = "";
	public final static String disconnectMessage = "dc";
	/**
	 * All timings derive from this value: 1600 ms reply wait, 2400 ms keep-alive, 12000 ms message
	 * expiry, 16000 ms idle wait.
	 */
	public final static int TIMEOUT = 800;
	
	protected ThreadPoolExecutor executor;
	private final Socket receiver = new Socket();
	private final Socket sender = new Socket();
	public final BooleanProperty connected = new SimpleBooleanProperty(false);
	/**
	 * Unsent messages are kept first by sortSenderMessages, so the send task only looks at index
	 * 0.
	 */
	private final List<Message> senderQueue = new ArrayList<>();
	private final Deque<Message> receiverQueueInt = new ArrayDeque<Message>();
	private final Deque<Message> receiverQueueExt = new ArrayDeque<Message>();
	/**
	 * Maps received message ids to their receive time to drop duplicates; entries expire after
	 * 12000 ms.
	 */
	private final Map<Integer, Long> receivedIds = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Receive time of the newest message, used by the keep-alive loop to skip needless pings.
	 */
	private long lastReceive = 0;
	
	public static interface Callback {
		public void received(Message message);
	}
	private Callback callback;
	
	/**
	 * The cached pool grows one thread per task, and idle threads end after 20 seconds.
	 */
	public Connector() {
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		executor.setKeepAliveTime(20, TimeUnit.SECONDS);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * Application messages arriving before setCallback() throw here; the handler logs them and
	 * they are lost.
	 */
	private Callback ensureCallback() {
		if (callback == null) throw new IllegalStateException("No callback provided");
		return callback;
	}
	
	/**
	 * Returns the cached code if one exists; otherwise it rebinds from scratch and returns null if
	 * no port or no reachable address is found.
	 */
	public String code() {
		if (receiver.code != null) return receiver.code;
		// incrementAndGet makes the tries use ports 4444 to 4453.
		AtomicInteger port = new AtomicInteger(defaultPort - 1);
		receiver.disconnect();
		// A successful bind breaks out of the labelled block, skipping the failure return.
		initialize: {
			for (int i = 0; i < 10; i++) {
				try {
					receiver.socket = new DatagramSocket(port.incrementAndGet());
					receiver.socket.setSoTimeout(8000);
					break initialize;
				} catch (Exception ex) {
					log.info("Could not create local socket to port " + port + ": " + ex.getMessage());
				}
			}
			log.warning("No free socket found, could not initialize receiver");
			return null;
		}
		log.info("Receiver initialized at port " + port);
		
		// Receiver
		executor.execute(new Runnable() {
			@Override public void run() {
				byte[] receiveData = new byte[65507]; // the largest UDP payload
				// A receive timeout (8000 ms) throws into the catch below; while connected, this
				// rebinds the receiver on the same port.
				while (receiver.socket != null) {
					try {
						DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
						receiver.socket.receive(receivePacket);
						Message message = Message.deserialize(new String(receivePacket.getData(), 0, receivePacket.getLength()));
						log.fine(() -> "Received message " + message);
						if (message != null) {
							// Any text starting with "ping", or equal to "dc", is handled as
							// control and never reaches the callback.
							pushToQueue(message, 
									message.msg.startsWith(ping) || message.msg.equals(disconnectMessage) ? receiverQueueInt : receiverQueueExt);
							lastReceive = message.timestamp;
						}
					} catch (Exception ex) {
						log.severe("Receiver interrupted: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
						if (receiver.socket != null && connected.get())
							receiver.reconnect(port.get(), 8000);
					}
				}
			}
		});

		// Internal receiver messages
		executor.execute(new Runnable() {
			@Override public void run() {
				while (receiver.socket != null) {
					Message message;
					synchronized (receiverQueueInt) {
						message = receiverQueueInt.poll();
						if (message == null) {
							// Waits at most 16000 ms, but pushToQueue wakes it early; the poll
							// happens under the same lock, so no notify is missed.
							Connector.wait(receiverQueueInt, 20 * TIMEOUT);
							continue;
						}
					}
					if (message.msg.equals(disconnectMessage)) {
						log.info("Received disconnect message from client");
						// Clearing the sender first makes the following disconnect() unable to
						// queue its own "dc", so it is not echoed back.
						sender.reset();
						disconnect();
						continue;
					}
					if (message.msg.startsWith(ping)) {
						try {
							// A ping reads "ping|<sender's own code>|<code it targets>"; a
							// self-ping during code() has an empty second part.
							String[] parts = message.msg.split("\\|");
							String clientCode = parts[1];
							// While connected, pings from any other peer are ignored without
							// reply.
							if (connected.get() && !clientCode.equals(sender.code)) {
								log.info("Handshake with " + clientCode + " but already connected to " + sender.code);
								continue;
							}
							// A non-empty code must target our own code and must be connectable;
							// an empty code, as in the self-probe, is answered directly.
							if (clientCode.length() != 0 && (!receiver.code.equals(parts[2]) || !connect(clientCode))) {
								log.warning("Could not connect to client " + clientCode);
								continue;
							}
							send(message.reply(pong));
						} catch (Exception ex) {
							log.warning("Could not handle message " + message + ": " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
						}
					}
				}
			}
		});
		
		// Regular receiver messages
		executor.execute(new Runnable() {
			@Override public void run() {
				while (receiver.socket != null) {
					Message message;
					synchronized (receiverQueueExt) {
						message = receiverQueueExt.poll();
						if (message == null) {
							Connector.wait(receiverQueueExt, 20 * TIMEOUT);
							continue;
						}
					}
					// put returns the earlier timestamp for a repeated id, so duplicates are
					// dropped.
					if (receivedIds.put(message.id, message.timestamp) != null) continue;
					Message request = null;
					synchronized (senderQueue) {
						// Only sent messages with the same id count as requests; the matched one
						// gets its reply set, which wakes sendAndWaitForReply.
						for (Message sent: sortSenderMessages()) {
							if (sent.sent.get() && sent.id == message.id) {
								request = sent;
								break;
							}
						}
					}
					try {
						if (request != null) synchronized (request) {
							request.reply.set(message);
							request.notifyAll();
						} else 
							ensureCallback().received(message);
					} catch (Exception ex) {
						log.warning("Could not handle message " + message + ": " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
					}
				}
			}
		});

		// Cleanup
		executor.execute(new Runnable() {
			@Override public void run() {
				while (receiver.socket != null) {
					// Sent messages and seen ids older than 12000 ms are dropped every 12000 ms,
					// or sooner when disconnect() notifies this object.
					long removeBefore = System.currentTimeMillis() - 15 * TIMEOUT;
					synchronized (senderQueue) {
						if (!senderQueue.isEmpty()) {
							for (Iterator<Message> it = senderQueue.iterator(); it.hasNext(); ) {
								Message message = it.next();
								if (message.sent.get() && message.timestamp < removeBefore) it.remove();
							}
						}
					}
					synchronized (receivedIds) {
						if (!receivedIds.isEmpty()) {
							for (Iterator<Map.Entry<Integer, Long>> it = receivedIds.entrySet().iterator(); it.hasNext(); ) {
								Map.Entry<Integer, Long> entry = it.next();
								if (entry.getValue() < removeBefore) it.remove();
							}
						}
					}
					Connector.wait(Connector.this, 15 * TIMEOUT);
				}
			}
		});
		
		// Sender
		executor.execute(new Runnable() {
			@Override public void run() {
				Exception error;
				try {
					// The send socket uses a free local port and is created inside the task, so
					// sending only becomes possible once this has run.
					sender.socket = new DatagramSocket();
					sender.socket.setSoTimeout(TIMEOUT);
				} catch (Exception ex) {
					log.severe("Could not instanciate sender socket: " + ex.getClass() + " - " + ex.getMessage());
					return;
				}
				while (receiver.socket != null) {
					// Check queue, reiterate
					Message message;
					synchronized (senderQueue) {
						message = senderQueue.isEmpty() ? null : sortSenderMessages().get(0);
						// Since unsent messages sort first, a sent head means nothing is pending.
						if (message == null || message.sent.get()) {
							Connector.wait(senderQueue, 20 * TIMEOUT);
							continue;
						}
					}
					// A message still unsent 12000 ms after creation ends the whole connection.
					if (message.timestamp < System.currentTimeMillis() - 15 * TIMEOUT) {
						log.severe("Timeout sending messages, trigger disconnect");
						disconnect();
						break;
					}
					
					// Send
					log.fine(() -> "Try to send message " + message);
					byte[] sendData = message.serialize().getBytes();
					error = null;
					// Preventing race condition here, unsafe access on sender.addresses list
					synchronized (sender) {
						// Addresses are tried in order until one send succeeds; the working one is
						// then moved to the front, so later sends try it first.
						if (sender.addresses != null) for (int i = 0; i < sender.addresses.size(); i++) {
							try {
								InetSocketAddress address = sender.addresses.get(i);
								sender.socket.send(new DatagramPacket(sendData, sendData.length, address));
								synchronized (senderQueue) { // the queue is sorted by this flag
									message.sent.set(true);
								}
								if (i >= 1) { // If found non-first address, pull found to first place
									sender.addresses.remove(i);
									sender.addresses.add(0, address);
								}
								break;
							} catch (Exception ex) {
								error = ex;
							}
						}
					}
					
					// Handle failure
					if (!message.sent.get()) {
						log.warning("Sending of " + message + " failed: " + 
								(error == null ? "no addresses" : error.getClass().getSimpleName() + " - " + error.getMessage()));
						// After a failure it waits one TIMEOUT and rebinds the send socket on a
						// free port before retrying the same message.
						Connector.wait(Connector.this, TIMEOUT);
						sender.reconnect(-1, TIMEOUT);
					}
				}
			}
		});
		
		// Initialize local address
		try {
			// Each site-local, non-loopback address is tried as the sender target, and is kept
			// only if our own receiver answers a ping through it.
			List<InetSocketAddress> localhosts = new ArrayList<>();
			for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements(); ) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				for (Enumeration<InetAddress> candidates = networkInterface.getInetAddresses(); candidates.hasMoreElements(); ) {
					InetSocketAddress candidate = new InetSocketAddress(candidates.nextElement(), port.get());
					if (candidate.getAddress().isSiteLocalAddress() && !candidate.getAddress().isLoopbackAddress()) {
						try {
							if (sender.apply(Collections.singletonList(candidate)) && ping()) localhosts.add(candidate);
						} finally {
							// Resetting the sender and clearing the queues leaves no probe state
							// behind before the next candidate or connect().
							sender.reset();
							clearQueues();
						}
					}
				}
			}
			if (localhosts.isEmpty()) throw new IllegalStateException("No localhost addresses found");
			// Encodes the kept addresses with the bound port into the code returned to the caller.
			receiver.apply(localhosts);
			log.info("Initialized receiver addresses " + receiver.addresses);
			return receiver.code;
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Could not initialize localhost", ex);
			disconnect();
			return null;
		}
	}
	
	/**
	 * Starts the receiver through code() if needed; returns false for our own code or for a peer
	 * that answers neither of two pings.
	 */
	public boolean connect(String clientCode) {
		try {
			String serverCode = code();
			if (serverCode == null || serverCode.equals(clientCode)) return false;
			// Already targeting this code counts as connected without another ping.
			if (clientCode.equals(sender.code)) return true;
			if (!sender.apply(clientCode)) return false;
			synchronized (connected) {
				// Second ping as retry
				connected.set(ping() || ping());
				// Holding the lock on connected keeps connect() calls from the control task and
				// the caller from interleaving.
				if (!connected.get()) throw new IllegalStateException("Ping to client failed");
				// Pings
				executor.execute(new Runnable() {
					@Override public void run() {
						do {
							// Pings only if nothing arrived for 2400 ms; the loop ends once
							// disconnected or retargeted to another code.
							if (lastReceive < System.currentTimeMillis() - 3 * TIMEOUT && !ping()) log.info("Could not ping client");
							Connector.wait(Connector.this, 3 * TIMEOUT);
						} while (connected.get() && clientCode.equals(sender.code));
					}
				});
				log.info("Connected to client " + clientCode);
			}
			return true;
		} catch (Exception ex) {
			log.warning("Could not connect to client " + clientCode + ": " + ex.getMessage());
			clearQueues();
			sender.reset();
			return false;
		}
	}
	
	/**
	 * Returns true only if a pong with the same id arrives within 1600 ms.
	 */
	public boolean ping() {
		return sendAndWaitForReply(new Message(ping + "|" + (receiver.code == null ? "" : receiver.code) 
				+ "|" + (sender.code == null ? "" : sender.code)), 2 * TIMEOUT) != null;
	}
	
	/**
	 * The listener is attached before sending, and reply is checked under the listener's lock; a
	 * reply set before the check is seen, and one set later notifies the waiting thread, so none
	 * is lost.
	 */
	public Message sendAndWaitForReply(Message message, int timeout) {
		ChangeListener listener = syncListener();
		message.reply.addListener(listener);
		if (!send(message)) return null;
		synchronized (listener) {
			if (message.reply.get() == null) wait(listener, timeout);
		}
		return message.reply.get();
	}
	
	/**
	 * Same pattern as sendAndWaitForReply, but it waits up to 1600 ms for the sent flag instead of
	 * a reply.
	 */
	public boolean sendAndWait(Message message) {
		ChangeListener listener = syncListener();
		message.sent.addListener(listener);
		if (!send(message)) return false;
		synchronized (listener) {
			if (!message.sent.get()) wait(listener, 2 * TIMEOUT);
		}
		return message.sent.get();
	}
	
	private ChangeListener syncListener() {
		return new ChangeListener() {
			@Override public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				synchronized (this) {
					this.notify();
				}
			}
		};
	}

	/**
	 * Sorts in place and returns the live list, so callers must hold the senderQueue lock while
	 * iterating.
	 */
	private List<Message> sortSenderMessages() {
		synchronized (senderQueue) {
			Collections.sort(senderQueue, new Comparator<Message>() {
				@Override public int compare(Message left, Message right) {
					// Unsent messages come first, then ascending id, then descending text, so a
					// request sorts before its reply.
					if (left.sent.get() != right.sent.get()) return left.sent.get() ? 1 : -1;
					if (left.id != right.id) return left.id - right.id;
					return right.msg.compareTo(left.msg);
				}
			});
			return senderQueue;
		}
	}

	/**
	 * notifyAll wakes the task waiting on this queue.
	 */
	private void pushToQueue(Message message, Collection queue) {
		synchronized (queue) {
			queue.add(message);
			queue.notifyAll();
		}
	}

	private void clearQueues() {
		for (Collection queue: Arrays.asList(senderQueue, receiverQueueInt, receiverQueueExt)) synchronized (queue) {
			queue.clear();
			queue.notifyAll();
		}
	}
	
	/**
	 * Locks on the object first, as Object.wait requires; an interrupt is only logged, so the
	 * caller just continues.
	 */
	protected static void wait(Object object, int timeout) {
		synchronized (object) {
			try {
				object.wait(timeout);
			} catch (InterruptedException ex) {
				log.warning("Waiting " + object + " interrupted: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Only queues the message; returns false before code() has bound a receiver or while no peer
	 * addresses are set.
	 */
	public boolean send(Message message) {
		if (receiver.socket != null && sender.addresses != null) {
			pushToQueue(message, senderQueue);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Tells the peer "dc", waiting up to 1600 ms for it to be sent, then closes both sockets;
	 * notifyAll on this wakes the cleanup and keep-alive loops.
	 */
	public void disconnect() {
		synchronized (this) {
			try {
				sendAndWait(new Message(Connector.disconnectMessage));
				receiver.disconnect();
				sender.disconnect();
			} finally {
				connected.set(false);
				this.notifyAll();
			}
		}
		clearQueues();
		receivedIds.clear();
		lastReceive = 0;
	}
	
	/**
	 * A demo: a second instance on the same host gets a code with "x", connects to the code in
	 * args[0] or to a built-in default, and exchanges test messages.
	 */
	public static void main(String[] args) throws Exception {
	    Connector c = new Connector();
	    
	    c.connected.addListener((observable, oldValue, newValue) -> {
	    	log.info("Connection state to client " + c.sender.code + " changed to " + newValue);
	    	// Only the side that initiated the connection, whose peer code has a port suffix,
	    	// sends the greeting.
	    	if (newValue && c.sender.code.contains("x")) {
	    		final Message m = new Message("Hallo!");
	    		m.reply.addListener(new ChangeListener<Message>() {
	    			@Override public void changed(ObservableValue<? extends Message> observable, Message oldValue, Message newValue) {
	    				log.info("Got reply to " + m.msg + ": " + newValue.msg);
	    			}
	    		});
	    		c.send(m);
	    	}
	    });

	    c.setCallback(new Callback() {
			@Override public void received(Message message) {
				log.info("RECEIVED: " + message.msg + ", id " + message.id);
				// The receiving side replies with the request's id, sends an empty message and
				// pings back.
				if ("Hallo!".equals(message.msg)) {
					log.info("Reply sent: " + c.sendAndWait(message.reply("There we are")));
					c.send(new Message(""));
					log.info("Ping client: " + c.ping());
				}
			}
		});
	    
		String code = c.code();
		log.info("CODE " + code);
		if (code != null && code.contains("x")) {
			log.info("TRY TO CONNECT");
			log.info("CONNECT " + c.connect(args.length > 0 ? args[0] : "783669"));
			Thread.sleep(4000);
			for (int i = 0; i < 10; i++) c.send(new Message("MESSAGE " + i));
			Thread.sleep(8000);
			c.disconnect();
			log.info("THREADS: " + c.executor.getPoolSize());
		}
		log.info("DONE");
	}
}
