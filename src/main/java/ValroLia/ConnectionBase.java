package ValroLia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Vector;

/**
 * A UDP client endpoint: the socket on an ephemeral port, a reader thread handing each datagram to
 * receive() under lock, the options set through config(), and doEvents() for user actions waiting
 * under lock. lock is the one monitor of the connection.
 */
public class ConnectionBase
{
	/**
	 * The reader thread, doEvents() waiters and the close path all synchronize on this monitor.
	 */
	protected final Object lock = new Object();
	protected int logLevel = 0;
	protected boolean daemon = true;

	/**
	 * In seconds; 0 turns off the action timeout in doEvents().
	 */
	private int timeout = 60;
	private String host = null;
	private String remoteHost = null;
	private int remotePort = 0;
	private String alpn = "hq-interop";

	private DatagramSocket socket = null;
	/**
	 * A Vector, because the reader thread adds to it outside lock.
	 */
	private Vector inbound = new Vector();	// received datagrams: {byte[], host, Integer port}
	private Thread actionThread = null;
	private long actionStart = 0;

	public ConnectionBase(Object owner, Object context)
	{
	}

	public String config(String nameValue)
	{
		return handleOption(new ConfigParam(nameValue));
	}

	protected String handleOption(ConfigParam param) throws QuicException
	{
		String result = "";

		// isName() rewrites the name to its canonical spelling on a match, so the
		// unsupported-setting message shows the name as given.
		if (param.isName("Timeout"))
		{
			if (param.isGet())
				result = timeout + "";
			else
				timeout = param.getIntValue();
		}
		else if (param.isName("LogLevel"))
		{
			if (param.isGet())
				result = logLevel + "";
			else
				logLevel = param.getIntValue();
		}
		else if (param.isName("ALPN"))
		{
			if (param.isGet())
				result = alpn;
			else
				alpn = param.getStringValue();
		}
		else if (param.isName("RemoteHost"))
		{
			// This sets host; remoteHost, which sendDatagram uses, is set only through
			// setRemoteHost().
			if (param.isGet())
				result = host == null ? "" : host;
			else
				host = param.getStringValue();
		}
		else if (param.isName("RemotePort"))
		{
			if (param.isGet())
				result = remotePort + "";
			else
				remotePort = param.getIntValue();
		}
		else
			throw new QuicException(1999, "Unsupported configuration setting: " + param.getName());

		return result;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public int getLogLevel()
	{
		return logLevel;
	}

	public String getAlpn()
	{
		return alpn;
	}

	public String getHost()
	{
		return host;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}

	public boolean isSocketActive()
	{
		return socket != null;
	}

	/**
	 * true opens the socket and starts the reader thread; false closes the socket, after which the
	 * reader thread ends by itself (it may be the calling thread, so it is not joined).
	 */
	public void setSocketActive(boolean active)
	{
		synchronized (lock)
		{
			if (active && socket == null)
			{
				try
				{
					socket = new DatagramSocket();
					// The 50 ms receive timeout wakes the reader so it notices a closed socket and
					// runs the idle check.
					socket.setSoTimeout(50);
				}
				catch (SocketException e)
				{
					throw new QuicException(-1, "Cannot open the UDP socket: " + e.getMessage());
				}

				inbound.clear();
				// The thread keeps its own socket, so it ends when that socket closes even if the
				// field is replaced.
				final DatagramSocket s = socket;
				Thread reader = Platform.createThread(new Runnable()
				{
					public void run()
					{
						readLoop(s);
					}
				});
				// A daemon thread does not keep the JVM alive.
				reader.setDaemon(true);
				reader.setName("QUIC-Reader-Thread");
				reader.start();
			}
			else if (active == false && socket != null)
			{
				socket.close();
				socket = null;
			}
		}
	}

	/**
	 * Reader thread: queues each datagram (copied to its exact length) and hands the queue to
	 * receive() under lock; between datagrams it checks the idle timeout.
	 */
	private void readLoop(DatagramSocket s)
	{
		byte[] buf = new byte[65536];
		while (s.isClosed() == false)
		{
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try
			{
				s.receive(dp);
				// buf is reused for the next receive, so each datagram is copied to its exact
				// length.
				inbound.add(new Object[] { Arrays.copyOf(buf, dp.getLength()), dp.getAddress().getHostAddress(), Integer.valueOf(dp.getPort()) });
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (IOException e)
			{
				// A closed socket throws here and ends the thread.
				break;
			}

			// This also runs after a receive timeout, so the idle check runs at least every 50 ms.
			synchronized (lock)
			{
				try
				{
					drainPackets();
					checkIdle();
				}
				catch (Exception e)
				{
				}

				// Wakes threads waiting in doEvents() so they see the new state.
				lock.notifyAll();
			}
		}
	}

	/**
	 * Hands every queued datagram to receive(); runs under lock.
	 */
	public void drainPackets()
	{
		synchronized (lock)
		{
			while (inbound.size() > 0)
			{
				// Removing from the front keeps datagrams in arrival order.
				Object[] d = (Object[])inbound.remove(0);
				try
				{
					receive((byte[])d[0], (String)d[1], ((Integer)d[2]).intValue());
				}
				catch (Exception e)
				{
					// A failing datagram is reported, and the rest of the queue is still
					// processed.
					handleException(e);
				}
			}
		}
	}

	public void receive(byte[] packet, String host, int port)
	{
	}

	protected void sendDatagram(byte[] buf, int off, int len) throws Exception
	{
		DatagramSocket s = socket;
		if (s == null)
			throw new QuicException(1006, "The socket is not open");

		// The host name is resolved again on every send.
		s.send(new DatagramPacket(buf, off, len, InetAddress.getByName(remoteHost), remotePort));
	}

	/**
	 * Starts a user action: doEvents() on this thread times out getTimeout() seconds from now.
	 */
	public void prepareAction()
	{
		actionThread = Thread.currentThread();
		actionStart = System.currentTimeMillis();
	}

	/**
	 * Called with lock held by a thread waiting for the connection: checks the action's timeout and
	 * the idle timeout, then waits a few milliseconds, releasing lock so the reader and sender
	 * threads can run.
	 */
	public void doEvents()
	{
		synchronized (lock)
		{
			// Only the thread that called prepareAction() can time out; the 1000L keeps the
			// multiplication in long.
			if (timeout > 0 && actionThread == Thread.currentThread() && System.currentTimeMillis() > actionStart + timeout * 1000L)
				throw new QuicException(201, "Timeout");

			checkIdle();

			lock.notifyAll();
			try
			{
				// wait() releases lock, which lets the reader thread deliver datagrams meanwhile.
				lock.wait(10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Throws when the connection has been idle too long; the base has no idle rule of its own.
	 */
	void checkIdleTimeout(int timeout) throws QuicException
	{
	}

	/**
	 * An idle timeout is reported and closes the connection.
	 */
	private void checkIdle()
	{
		try
		{
			checkIdleTimeout(timeout);
		}
		catch (QuicException e)
		{
			handleException(e);
			// The socket is closed before rethrowing, so the reader thread stops.
			close();
			throw e;
		}
	}

	public void close()
	{
		setSocketActive(false);
	}

	/**
	 * Reports an error that escaped receive() or the idle check; code 0 (a peer closing without
	 * error) is no error.
	 */
	public void handleException(Exception e)
	{
		// Code 0 marks a close without error and is not passed to onError.
		if (QuicException.getErrorCode(e) != 0)
			onError(QuicException.getErrorCode(e), QuicException.getErrorMessage(e));
	}

	public void onError(int errorCode, String errorDescription)
	{
	}
}
