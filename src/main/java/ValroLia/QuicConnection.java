/*
 * Client side of a QUIC connection: it runs the handshake, carries application data over streams
 * and closes the connection, with its own sender thread. Public calls store their arguments in
 * fields and run through performAction under the shared lock. The sender loop takes the same lock
 * and builds outgoing packets from three queues: pendingPackets for Initial and Handshake packets,
 * pendingFrames for application control frames, and streamsToSend for stream data. Each received
 * datagram goes through receive and Packet.parse into processPacket, which dispatches each frame
 * to the stream manager, loss detector, flow controller or TLS session. The integer state records
 * progress: 1 while connecting, 2 after a Retry, 3 once Handshake packets arrive, 4 when
 * connected, 5 after a close frame is sent, 7 when closed, 8 when a version change is requested,
 * and 0 to stop the sender thread.
 */
package ValroLia;

import java.util.Hashtable;
import java.util.Vector;

public class QuicConnection extends ConnectionBase
{
	private boolean client=true;

	/**
	 * Starts at 1 and is replaced by setVersion after Version Negotiation. It survives resetState,
	 * so the next connect builds its Initial and Handshake packets with the new value.
	 */
	private long version= 1L;

	public int getVersion()
	{
		// The narrowing cast keeps only the low 32 bits of the stored long.
		return (int)version;
	}

	public void setVersion(int newVersion)
	{
		version= newVersion;
	}

	public QuicStream getStream(long streamId)
	{
		return streams.getStream(streamId);
	}
	
	/**
	 * True connects to the host and port already stored on the base class. False calls close,
	 * which does nothing unless the connection is in state 4.
	 */
	public void setConnected(boolean connect)
	{
		if (connect)
			connect(getHost(), getRemotePort());
		else
			close();
	}

	public boolean isConnected()
	{
		// State 4 is set only when the client receives a HANDSHAKE_DONE frame, so the connection
		// does not count as connected until then, even if keys are already installed.
		return state == 4;
	}

	public void setServerName(String serverName)
	{
		tls.setServerName(serverName);
	}

	public int getLocalStreamLimit()
	{
		return localParams.streamLimit;
	}
	
	public long getMaxStreamWindow()
	{
		return maxStreamWindow;
	}

	public long getMaxConnWindow()
	{
		return maxConnWindow;
	}

	public void close()
	{
		// Closing in any other state, including mid-handshake, returns without sending a close
		// frame or releasing the socket.
		if (isConnected() == false)
			return;

		performAction(ACTION_CLOSE);
	}

	public long openStream()
	{
		// The stream is bidirectional unless the UseBidirectionalStream option was set to false. A
		// null from the stream manager is reported as error 202, stream limit reached.
		QuicStream ds = streams.openStream(useBidirectionalStream, isClient());
		if (ds == null)
			throw new QuicException(202, "The number of streams created exceeded the maximum allowed value");

		return ds.getId();
	}

	public long openUnidirectionalStream()
	{
		QuicStream ds = streams.openStream(false, isClient());
		if (ds == null)
			throw new QuicException(202, "The number of streams created exceeded the maximum allowed value");

		return ds.getId();
	}

	public void sendStreamData(long streamId, byte[] data, int offset, int dataSize)
	{
		// Only a null or zero-length array is skipped here; a non-empty array with dataSize 0
		// still reaches the write path.
		if (data==null|| data.length==0)
			return;
		
		queueStreamData(streamId, data, offset, dataSize, false);
	}
	
	/**
	 * performAction takes only an action code, so the write arguments travel through these fields
	 * and are read back inside the lock.
	 */
	public void queueStreamData(long id, byte[] data, int offset, int length, boolean fin)
	{
		streamId = id;
		pendingData = data;
		dataOffset = offset;
		dataLength = length;
		this.fin = fin;

		performAction(ACTION_WRITE);
	}

	public void sendStreamDataNow(long streamId, byte[] data, int offset, int dataSize, boolean fin)
	{
		// The flag makes ACTION_WRITE take the single direct write instead of the blocking
		// writeToStream loop. The finally clause clears it even when the write throws.
		inStreamWrite = true;
		try
		{
			queueStreamData(streamId, data, offset, dataSize, fin);
		}
		finally
		{
			inStreamWrite = false;
		}
	}

	public void closeStream(long id, long errorCode)
	{
		// The close arguments reach ACTION_CLOSE_STREAM through fields, the same way as
		// queueStreamData.
		streamId = id;
		this.errorCode = errorCode;

		performAction(ACTION_CLOSE_STREAM);
	}

	public void connect(String host, int port)
	{
		if (isConnected())
			return;

		// Host and port are stored before connecting, and setConnected(true) and the
		// ACTION_CONNECT path read them back.
		setRemoteHost(host);
		setRemotePort(port);
		try
		{
			// After Version Negotiation the first attempt ends in state 8 without an error, and
			// the second call starts over with the version chosen by processPacket.
			performAction(ACTION_CONNECT);

			// the server asked for another version: connect again with it
			if (state == 8)
				performAction(ACTION_CONNECT);
		}
		catch (RuntimeException e)
		{
			// a failed connect stops the sender and releases the socket
			try
			{
				// waitForSenderExit sets state 0 so the sender loop stops. The finally clause
				// releases the socket even if that wait throws, and then the original exception is
				// rethrown to the caller.
				waitForSenderExit();
			}
			finally
			{
				super.setSocketActive(false);
			}
			throw e;
		}
	}

	@Override
	void checkIdleTimeout(int timeout) throws QuicException
	{
		// The base-class check runs first. The idle check needs both idleTimeout and lastActivity
		// above zero. For example, with idleTimeout 30000 and lastActivity 1000 it throws 1005
		// once the clock passes 31000; resetting lastActivity to 0 stops later calls from throwing
		// again.
		super.checkIdleTimeout(timeout);

		if (idleTimeout > 0 && lastActivity > 0 && idleTimeout + lastActivity < System.currentTimeMillis())
		{
			lastActivity = 0;
			throw new QuicException(1005, "Idle timeout");
		}
	}
	
	@Override
	protected String handleOption(ConfigParam param) throws QuicException
	{
		// Each option handles both directions: a get fills result, and a set parses the parameter
		// and leaves result empty. Booleans read back as "True" or "False", and any name not
		// listed here goes to the base class.
		String result = "";

		if (param.isName("ConnectionTimeout"))
		{
			// The value is in seconds, and ACTION_CONNECT multiplies it by 1000.
			if (param.isGet())
				result = connectionTimeout + "";
			else
				connectionTimeout = param.getIntValue();
		}
		else if (param.isName("IdleTimeout"))
		{
			// Only the local transport parameter changes here. It reaches the peer in the next
			// Initial packet and takes effect through applyPeerParams.
			if (param.isGet())
				result = localParams.idleTimeout + "";
			else
				localParams.idleTimeout = param.getIntValue();
		}
		else if (param.isName("KeepAlive"))
		{
			if (param.isGet())
				result = keepAlive ? "True" : "False";
			else
				keepAlive = param.getBooleanValue();
		}
		else if (param.isName("LogCongestionControl"))
		{
			if (param.isGet())
				result = logCongestionControl ? "True" : "False";
			else
				logCongestionControl = param.getBooleanValue();
		}
		else if (param.isName("LogFlowControl"))
		{
			if (param.isGet())
				result = logFlowControl ? "True" : "False";
			else
				logFlowControl = param.getBooleanValue();
		}
		else if (param.isName("LogRTT"))
		{
			if (param.isGet())
				result = logRtt ? "True" : "False";
			else
				logRtt = param.getBooleanValue();
		}
		else if (param.isName("LogLossDetection"))
		{
			if (param.isGet())
				result = logLossDetection ? "True" : "False";
			else
				logLossDetection = param.getBooleanValue();
		}
		else if (param.isName("LogReceivedPackets"))
		{
			if (param.isGet())
				result = logReceivedPackets ? "True" : "False";
			else
				logReceivedPackets = param.getBooleanValue();
		}
		else if (param.isName("UseBidirectionalStream"))
		{
			if (param.isGet())
				result = useBidirectionalStream ? "True" : "False";
			else
				useBidirectionalStream = param.getBooleanValue();
		}
		else if (param.isName("MaxCloseDelay"))
		{
			// The value is in seconds and caps the close linger in closeConnection. A negative
			// value removes the cap.
			if (param.isGet())
				result = maxCloseDelay + "";
			else
				maxCloseDelay = param.getIntValue();
		}
		else if (param.isName("EnabledCipherSuites"))
		{
			if (param.isGet())
				result = tls.getEnabledCipherSuites();
			else
				tls.setEnabledCipherSuites(param.getStringValue());
		}
		else if (param.isGet() && (param.isName("SSLNegotiatedVersion") || param.isName("SSLNegotiatedCipher")
				|| param.isName("SSLNegotiatedCipherEncAlg") || param.isName("SSLNegotiatedCipherSuite") || param.isName("SSLNegotiatedKeySize")
				|| param.isName("SSLNegotiatedKeyExchange") || param.isName("SSLNegotiatedKeyExchangeSize")))
		{
			// Only gets reach this branch; a set on these names fails the isGet test and falls
			// through to the base class. An empty string is returned when no negotiated info or
			// key exists.
			Hashtable props = null;
			if (tls != null)
				props = tls.getNegotiatedInfo();

			if (props == null)
				return "";

			// SSLNegotiatedCipherEncAlg has no entry of its own and is answered from the
			// SSLNegotiatedCipher entry.
			if (param.isName("SSLNegotiatedCipherEncAlg") && props.containsKey("SSLNegotiatedCipher"))
				return (String)Utils.getValue(props, "SSLNegotiatedCipher");

			if (props.containsKey(param.getName()) == false)
				return "";

			return (String)Utils.getValue(props, param.getName());
		}
		else
			return super.handleOption(param);

		return result;
	}

	protected boolean isClient()
	{
		return client;
	}

	protected boolean isServer()
	{
		return !client;
	}

	/**
	 * The sender's host and port are stored from every datagram. Only the client role parses
	 * packets, looping while the buffer has bytes because one datagram can hold several coalesced
	 * packets. Any exception that escapes goes to handleException.
	 */
	@Override
	public void receive(byte[] packet, String host, int port)
	{
		try
		{
			Packet pkt=null;
			PacketBuffer buffer = new PacketBuffer(packet);

			setRemoteHost(host);
			setRemotePort(port);

			if (isClient())
			{
				while (buffer.remaining()>0)
				{
					if (handshakeDone == false)
					{
						// Until the handshake is done, packets whose keys are not yet installed
						// are held back. onKeyAvailable later replays each held datagram through
						// receive.
						int firstByte = Packet.peekHeaderType(buffer);
						if (firstByte == 0xE0&&tls.hasHandshakeKeys() == false)
						{
							// Cannot decrypt handshake packet yet. 
							
							pendingHandshakePackets.add(ByteUtil.copy(packet));
							logDebug("Queueing handshake packet (" + packet.length + "bytes) for later decryption");
							return;
						}
						else if (firstByte == 0x40&&tls.hasAppKeys() == false)
						{
							// Cannot decrypt application packet yet. 
							pendingAppPackets.add(ByteUtil.copy(packet));

							logDebug("Queueing app packet (" + packet.length + "bytes) for later decryption");
							return;
						}
					}

					try
					{
						// A parse failure is reported and the rest of the datagram is abandoned,
						// including any later coalesced packets.
						pkt = Packet.parse(buffer, tls);
					}
					catch (Exception e)
					{
						reportError(QuicException.getErrorCode(e),  "Failed to parse the received packet: " + QuicException.getErrorMessage(e));
						return;
					}					

					// Each parsed packet is handled before the next one is parsed, so keys
					// installed by one packet's CRYPTO data are in place for the packets after it.
					processPacket(pkt);
				}
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	/**
	 * These codes are only used as switch labels in performAction.
	 */
	final int ACTION_CONNECT = 0;
	final int ACTION_CLOSE = 1;
	final int ACTION_WRITE = 2;
	final int ACTION_CLOSE_STREAM = 4;

	private void performAction(int action)
	{
		// The sender loop also synchronizes on lock, so a public action and a sender pass never
		// build or modify the queues at the same time.
		synchronized(lock)
		{
			prepareAction();

			switch (action)
			{
			case ACTION_CONNECT:
				if (isConnected())
					return;

				logInfo("Start to connect to the remote server");

				// Each connect starts from fresh subcomponents and queues, so nothing left from a
				// previous connection is reused, apart from the TLS object and the options.
				resetState();
				
				// The default deadline is 60 s. A positive ConnectionTimeout takes precedence over
				// the base timeout, both in seconds; for example, ConnectionTimeout 10 gives a
				// deadline 10000 ms from now.
				long connectionTimeoutTime = System.currentTimeMillis() + 60 * 1000;
				if (connectionTimeout > 0)
					connectionTimeoutTime = System.currentTimeMillis() + connectionTimeout * 1000;
				else if (getTimeout() > 0)
					connectionTimeoutTime = System.currentTimeMillis() + getTimeout() * 1000;

				state = 1;
				// The sender thread starts only with a new socket, so a second attempt after a
				// version change reuses the running thread.
				if (isSocketActive() == false)
				{
					setSocketActive(true);
					startSenderThread();
				}

				// In state 1 this builds the first Initial packet, carrying the transport
				// parameters, and puts it in pendingPackets for the sender thread.
				queueCryptoData(null);

				// The wait ends in one of four ways: connected (state 4), deadline passed, version
				// change (state 8), or a stored TLS failure, which is thrown.
				while (isConnected() == false)
				{

					if (System.currentTimeMillis() >= connectionTimeoutTime)
						break;

					if (state == 8)
						break;

					// a failed TLS handshake ends the connect with its error
					if (tls.failure != null)
						throw tls.failure;

					doEvents();
				}

				// A version change leaves without an error, so connect can call ACTION_CONNECT
				// again.
				if (state == 8)
					break;

				if (isConnected() == false)
					throw new QuicException(201, "Connection timeout");

				logInfo("Connected to the remote server successfully");
				break;

			case ACTION_CLOSE:
				logInfo("Start to disconnect from the remote server");

				// Frame type 29 with error code 0 and an empty reason. closeConnection sends it,
				// lingers, and then tears everything down.
				closeConnection(true, new ConnectionCloseFrame(29, 0L, "", 0));

				logInfo("Disconnect from the remote server successfully");
				break;

			case ACTION_WRITE:
				// Writes need state 4; otherwise error 1006. An unknown stream id gives error 202.
				if (isConnected() == false)
					throw new QuicException(1006, "Action impossible while not connected.");

				QuicStream st = streams.getStream(streamId);
				if (st == null)
					throw new QuicException(202, "invalid stream id");

				// The direct path schedules the stream and writes once without waiting. It is used
				// by sendStreamDataNow, or when the base timeout is zero or less. Otherwise
				// writeToStream blocks until the stream has accepted and sent everything.
				if (inStreamWrite || getTimeout() <= 0)
					writeStreamDirect(st, pendingData, dataOffset, dataLength, fin);
				else
					writeToStream(st, pendingData, dataOffset, dataLength, fin);
				break;

			case ACTION_CLOSE_STREAM:
				logInfo("Close stream: " + streamId + ", Error: " + errorCode);

				st = streams.getStream(streamId);
				if (st == null)
					throw new QuicException(202, "invalid stream id");

				// An open stream is closed and scheduled, then doEvents runs until the stream
				// manager no longer holds the stream. Removal happens in buildNextAppPacket once
				// the finished stream's last frames are packed. A stream that is already closed is
				// simply removed.
				if (st.isOpen())
				{
					st.close(errorCode);
					scheduleStream(st);

                    while (streams.getStream(st.getId()) != null)
						doEvents();
				}

				streams.removeStream(st.getId());
				break;
			}
		}
	}

	/**
	 * Progress is measured by st.getLastWriteSize after each attempt. For example, with dataSize
	 * 3000, if the first write accepts 1200, sent becomes 1200 and the next write starts at
	 * offset+1200 with 1800 bytes. The outer loop returns only when the stream reports no pending
	 * data.
	 */
	private void writeToStream(QuicStream st, byte[] data, int offset, int dataSize, boolean fin)
	{
		int sent = 0;
		// an empty write still hands its FIN to the stream
		if (dataSize == 0)
			writeStreamDirect(st, data, offset, 0, fin);

		while (true)
		{
			// With dataSize 0 this loop never runs; the direct write above has already passed the
			// FIN to the stream.
			while (sent < dataSize && st.isFinished() == false)
			{
				try
				{
					scheduleStream(st);
					st.write(data, offset + sent, dataSize - sent, fin);
				}
				catch (QuicException ex)
				{
					// Any error code other than 135 ends the write and is thrown to the caller.
					if (ex.getCode() != 135)
						throw ex;

					// write blocked: wait until the stream accepts data again
					while (st.canWrite() == false)
						doEvents();
				}

				sent += st.getLastWriteSize();
			}

			if (st.hasPendingData() == false)
				return;

			doEvents();
		}
	}

	private void writeStreamDirect(QuicStream st, byte[] data, int offset, int length, boolean fin)
	{
		// Scheduling first puts the stream in streamsToSend, so the sender thread picks up
		// whatever the write queues.
		scheduleStream(st);
		st.write(data, offset, length, fin);
	}

	private void logStatus(String text)
	{
	}
	
	/**
	 * Closes the connection in a fixed order: stop the sender thread first so no other packet can
	 * be built concurrently, then send the close frame directly, then linger, and in all cases
	 * close streams, release the socket, set state 7 and raise onEvent. When sendFrame is false
	 * (the peer closed), no frame is sent and the peer's error is rethrown unless this side was
	 * already closing or closed (state 5 or 7), when the peer's close is ignored.
	 */
	private void closeConnection(boolean sendFrame, ConnectionCloseFrame frame)
	{
		// A close from the peer is ignored while this side is closing or already closed. A local
		// close always proceeds.
		if (sendFrame == false && (state == 5 || state == 7))
			return;

		try
		{
			// The sender thread is stopped first, so the close packet is the only packet being
			// built and sent.
			waitForSenderExit();
			if (sendFrame == false)
			{
				// The peer's error code and reason reach the caller as an exception. The finally
				// clause still closes streams, releases the socket and sets state 7 first.
				throw new QuicException((int)frame.errorCode, frame.getReasonPhrase());
			}

			sendPacket(buildAppPacketFromFrame(frame));

			state = 5;

			// The linger is three probe timeouts, using the peer's maxAckDelay or 0 before peer
			// parameters are known. It is capped at maxCloseDelay seconds. For example, a 400 ms
			// probe timeout gives 1200 ms, and with MaxCloseDelay 1 it would be capped at 1000 ms.
			long closeTimeout = 3L * backoff.getProbeTimeout(getPeerParams() == null ? 0L : getPeerParams().maxAckDelay);
			if (maxCloseDelay >= 0 && closeTimeout > maxCloseDelay * 1000)
				closeTimeout = maxCloseDelay * 1000;

			long timeoutTime = closeTimeout + System.currentTimeMillis();
			// doEvents is called until the deadline passes, which keeps the connection processing
			// events during the linger.
			while (System.currentTimeMillis() < timeoutTime)
			{
				doEvents();
			}
		}
		finally
		{
			try
			{
				// Errors here and in the socket release are swallowed, so state 7 and onEvent are
				// always reached.
				streams.closeAll();
			}
			catch (Exception ex)
			{
			}

			try
			{
				super.setSocketActive(false);
			}
			catch (Exception ex)
			{
			}

			state = 7;
			onEvent((int)frame.errorCode, ByteUtil.bytesToString(frame.reason));
		}
	}

	private void processPacket(Packet packet)
	{
		// processPacket first handles the packet by type: Retry and Version Negotiation packets,
		// and some Initial and Handshake packets, end here without reaching the frame loop. It
		// then handles each frame by type, and finally reports the packet to ackManager and
		// refreshes the idle timestamps.
		if (getLogLevel() >= 2)
			logVerbose("<==" + packet.toString());

		Vector frames;
		if (packet instanceof InitialPacket)
		{
			if (packet.getFrameCount() == 0)
			{
				logVerbose("Receive Initial packet without any frames, drop it");
				return;
			}

			if (initialKeyDropped)
			{
				logVerbose("Receive Initial packet after the InitialKey has been discarded, drop it");
				return;
			}

			InitialPacket initPacket = (InitialPacket)packet;

			// Later packets are addressed to the connection id the peer chose in its Initial
			// packet.
			connectionIds.setDestinationId(initPacket.getSourceConnectionId());
		}
		else if (packet instanceof RetryPacket)
		{
			RetryPacket retryPacket = (RetryPacket)packet;

			// A Retry is accepted only in state 1. Accepting one moves the state to 2, so any
			// further Retry is reported and ignored.
			if (state != 1)
			{
				reportError(1002, "Ignore duplicated RETRY packet.");
				return;
			}

			byte[] pseudoPacket = retryPacket.getPseudoPacket();
			byte[] integrityTag = retryPacket.getIntegrityTag();

			byte[] originalDestinationId = connectionIds.getOriginalDestinationId();
			// The expected tag is computed from the original destination id and the pseudo packet.
			// On a mismatch the method returns without changing state, so the connection keeps
			// waiting for a valid reply.
			byte[] expectedTag = tls.computeRetryIntegrityTag(originalDestinationId, pseudoPacket);
			if (CryptoUtil.bytesEqual(integrityTag, expectedTag) == false)
			{
				logStatus("Failed to verify RETRY INTEGRITY TAG. Abort the connection.");
				return;
			}

			// A valid Retry restarts the handshake, so loss state for packets sent before it is
			// discarded and leaves the congestion controller's flight; packet numbers go on (RFC 9000
			// section 17.2.5.3).
			long initialPacketNumber = lossDetector.initialPacketNumber;
			congestion.onPacketsDiscarded(lossDetector.discardPackets(0));
			lossDetector = new LossDetector(this);
			lossDetector.initialPacketNumber = initialPacketNumber;
			connectionIds.setDestinationId(retryPacket.getSourceConnectionId());

			// The token is attached to every later Initial built by buildInitialPacketFromFrames.
			// State 2 makes queueCryptoData rebuild the Initial for the new destination id.
			token = retryPacket.getToken();
			state = 2;

			// The rebuilt Initial derives fresh initial keys from the destination id the Retry
			// supplied.
			queueCryptoData(null);
			return;
		}
		else if (packet instanceof HandshakePacket)
		{
			if (handshakeKeyDropped)
			{
				logVerbose("Receive Handshake packet after the HandshakeKey has been discarded, drop it");
				return;
			}

			// Once any Handshake packet arrives, later queueCryptoData calls build Handshake
			// packets instead of Initial packets.
			state = 3;
		}
		else if (packet instanceof AppPacket)
		{
		}
		else if (packet instanceof VersionNegotiationPacket)
		{
			VersionNegotiationPacket vep = (VersionNegotiationPacket)packet;

			long[] versions = vep.getSupportedVersions();

			// A version the client does not support gives error 1999, and so does a reply that
			// offers the current version. Otherwise setVersion stores the new version and state 8
			// ends the connect wait without processing any frames.
			long newVer = findSupportedVersion(versions);
			if (newVer<0)
				throw new QuicException(1999, "Unsupported QUIC version");
			if (newVer==version)
				throw new QuicException(1999, "Invalid supported versions in VersionNegotiation packet");
			

			logVerbose("Current QUIC version is not supported by the server: " + version);
			logVerbose("Reconnect to the server with a different version: " + newVer);

			setVersion((int)newVer);
			state = 8;
			return;
		}

		frames = packet.getFrames();
		
		for (int i = 0; i < frames.size(); i++)
		{
			Frame frame = (Frame)frames.elementAt(i);
			switch (frame.getType())
			{
			case 2: // ACK
				// An ACK at encryption level 1 proves the peer is reachable, and
				// isAddressValidated reads this flag.
				if (packet.getEncryptionLevel() == 1)
					peerResponded = true;

				lossDetector.onAckReceived(packet.getEncryptionLevel(), (AckFrame)frame, System.currentTimeMillis());
				break;

			case 3: // ACK_ECN
				reportError(1999, "Receive unsupported frame: ACK_ECN");
				break;

			case 4: // RESET_STREAM
			{
				ResetStreamFrame rsframe = (ResetStreamFrame)frame;

				QuicStream ds = streams.getStream(rsframe.streamId);
				if (ds == null)
				{
					reportError(1001,
							"Received a RESET_STREAM for an unknown stream: " + rsframe.streamId);
					break;
				}

				ds.onResetStream(rsframe);
				break;
			}

			case 5: // STOP_SENDING
			{
				StopSendingFrame ssframe = (StopSendingFrame)frame;

				// The loss detector drops the stream's in-flight packets before the unknown-stream
				// check. For a known stream those packets count as acknowledged, and the stream is
				// taken out of both pendingStreams and streamsToSend so the sender stops packing
				// it.
				Vector remainingPackets = lossDetector.removeStreamPackets(ssframe.streamId);

				QuicStream ds = streams.getStream(ssframe.streamId);
				if (ds == null)
				{
					reportError(1001,
							"Received a STOP_SENDING for an unknown stream: " + ssframe.streamId);
					break;
				}

				onPacketsAcked(remainingPackets);
				ds.onStopSending(ssframe);
				pendingStreams.remove(Long.valueOf(ds.getId()));

				for (int j = 0; j < streamsToSend.size(); j++)
					if (((QuicStream)streamsToSend.elementAt(j)).getId() == ds.getId())
					{
						streamsToSend.removeElementAt(j);
						break;
					}

				break;
			}

			case 6: // CRYPTO
			{
				CryptoFrame cf = (CryptoFrame)frame;

				//crypto order check
				if (packet instanceof InitialPacket || packet instanceof HandshakePacket)
				{
					// Initial and Handshake CRYPTO data use separate reassembly streams, because
					// each encryption level has its own offsets.
					CryptoStream cs = packet instanceof InitialPacket ? initialCrypto
							: handshakeCrypto;

					// A result of -1 means the data is a duplicate and 1 means it is out of order.
					// Only other results read the contiguous bytes and pass them to TLS.
					int result = cs.add(cf.offset, cf.data);
					if (result == -1)
					{
						logVerbose("Duplicated Crypto frame: " + cf.toString());
					}
					else if (result == 1)
					{
						logVerbose("Out of order Crypto frame: " + cf.toString());
					}
					else
					{
						byte[] data = cs.read();
						tls.processCryptoData(data);

						if (packet instanceof InitialPacket)
						{
							// The Initial keys count as ready for replay only when this read
							// returned the whole Initial crypto stream. Then the held Handshake
							// datagrams are decrypted.
							if (initialCrypto.getTotalLength() == data.length)
								onKeyAvailable(1);
						}

						if (packet instanceof HandshakePacket)
						{
							// Peer transport parameters are reapplied after every in-order
							// Handshake CRYPTO delivery.
							applyPeerParams();
						}
					}
				}
				else if (packet instanceof AppPacket)
				{
				}
				if (packet instanceof ZeroRttPacket)
				{
					onError(1001, "Ignore CRYPTO frame in the 0RTT packet.");
				}
				break;
			}

			case 7: // NEW_TOKEN
				if (isClient())
					logVerbose("Receive NEW_TOKEN frame, ignore it");
				else
					onError(1001, "Ignore NEW_TOKEN frame sent by the client.");
				break;

			// Types 8 through 15 are all STREAM frames; the low bits carry the offset, length and
			// FIN flags.
			case 8: // STREAM
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			{
				StreamFrame sf = (StreamFrame)frame;
				QuicStream st = streams.getStream(sf.streamId);
				if (st == null)
				{
					// Frames for a stream that has already been closed are dropped. An unknown id
					// opens a new stream, and if the stream manager refuses it the frame is
					// dropped.
					if (streams.isClosedStream(sf.streamId))
					{
						// a finished stream
						logVerbose("Recv STREAM frame for an old stream: " + sf.streamId + ", ignore it");
						break;
					}

					logVerbose("Open stream: " + sf.streamId);

					st = streams.createStream(sf.streamId);
					if (st == null)
					{
						logVerbose("Cannot create the stream for '" + sf.streamId + "'");
						break;
					}
				}

				// onStreamReset fires whenever a frame starts at offset zero, which includes the
				// first frame of each stream.
				if (sf.hasOffset() == false || sf.offset == 0)
					onStreamReset(sf.streamId);

				if (sf.data.length > 0)
				{
					// onStreamFrame returns only the bytes that are now in order, or null while
					// there is a gap. The flow controller is charged the frame's full length
					// either way.
					byte[] text = st.onStreamFrame(sf);

					// pass the data that is ready to the application
					if (text != null)
					{
						onStreamData(sf.streamId, text, 0, text.length);
					}

					// update the receive flow control
					st.getFlowController().onDataReceived(sf.data.length);
				}

				// FIN ends and removes the stream only when getDirection returns 3.
				if (sf.isFin() && st.getDirection() == 3)
				{
					onStreamFinished(sf.streamId);
          	
					streams.removeStream(sf.streamId);
				}
				break;
			}

			case 16: // MAX_DATA
			{
				MaxDataFrame mdf = (MaxDataFrame)frame;
				flow.setSendLimit(mdf.maxData);

				break;
			}

			case 17: // MAX_STREAM_DATA
			{
				MaxStreamDataFrame msdf = (MaxStreamDataFrame)frame;

				QuicStream st = streams.getStream(msdf.streamId);
				if (st == null)
				{
					reportError(1001,
							"Received a MAX_STREAM_DATA for an unknown stream: " + msdf.streamId);
					break;
				}

				st.getFlowController().setSendLimit(msdf.maxData);
				break;
			}

			case 18: // MAX_STREAMS (bidirectional)
			{
				MaxStreamsFrame msf = (MaxStreamsFrame)frame;
				// A MAX_STREAMS frame that does not raise the current limit is logged and ignored.
				if (msf.maxStreams > streams.getMaxBidiStreams())
					streams.setMaxBidiStreams(msf.maxStreams);
				else
					logVerbose("Received a MAX_STREAMS frame that does not increase the stream limit, ignore it");

				break;
			}

			case 19: // MAX_STREAMS (unidirectional)
			{
				MaxStreamsFrame msf = (MaxStreamsFrame)frame;
				if (msf.maxStreams > streams.getMaxUniStreams())
					streams.setMaxUniStreams(msf.maxStreams);
				else
					logVerbose("Received a MAX_STREAMS frame that does not increase the stream limit, ignore it");

				break;
			}

			case 20: // DATA_BLOCKED
			{
				// A MAX_DATA frame is queued only when the receive side says the window needs an
				// update. The stream id argument is ignored for connection-level updates.
				if (flow.needsWindowUpdate())
					sendStreamFlowFrame(false, -1);
				else
					logVerbose("Received a DATA_BLOCKED frame, but the receive window is large enough, ignore it");

				break;
			}

			case 21: // STREAM_DATA_BLOCKED
			{
				StreamDataBlockedFrame sbf = (StreamDataBlockedFrame)frame;

				QuicStream st = streams.getStream(sbf.streamId);
				if (st == null)
				{
					reportError(1001,
							"Received a STREAM_DATA_BLOCKED for an unknown stream: " + sbf.streamId);
					break;
				}

				if (st.getFlowController().needsWindowUpdate())
					sendStreamFlowFrame(true, sbf.streamId);
				else
					logVerbose("Received a STREAM_DATA_BLOCKED frame for stream: " + sbf.streamId
							+ ", but the receive window is large enough, ignore it");

				break;
			}

			case 22: // STREAMS_BLOCKED (bidirectional)
				onError(1999, "Received STREAMS_BLOCKED frame");
				break;

			case 23: // STREAMS_BLOCKED (unidirectional)
				onError(1999, "Received STREAMS_BLOCKED frame");
				break;

			case 24: // NEW_CONNECTION_ID
			{
				NewConnectionIdFrame ncidf = (NewConnectionIdFrame)frame;
				// The new id is stored with its sequence number; other fields of the frame are not
				// used here.
				connectionIds.addConnectionId(ncidf.connectionId, ncidf.sequenceNumber);
				break;
			}

			case 25: // RETIRE_CONNECTION_ID
				reportError(1999, "Receive unsupported frame: RETIRE_CONN_ID");
				break;

			case 26: // PATH_CHALLENGE
				reportError(1999, "Receive unsupported frame: PATH_CHALLENGE");
				break;

			case 27: // PATH_RESPONSE
				reportError(1999, "Receive unsupported frame: PATH_RESPONSE");
				break;

			case 28: // CONNECTION_CLOSE
			case 29: // APPLICATION_CLOSE
			{
				ConnectionCloseFrame ccf = (ConnectionCloseFrame)frame;
				// The peer's close goes through closeConnection with sendFrame false. It throws
				// the peer's error unless this side is already closing.
				closeConnection(false, ccf);
				break;
			}

			case 30: // HANDSHAKE_DONE
				if (isClient())
				{
					// markHandshakeDone discards the Handshake keys. Setting state 4 ends the
					// connect wait loop.
					markHandshakeDone();

					state = 4;

					onLog(0, "OK");
				}
				else
					onError(1001, "Ignore HANDSHAKE_DONE frame sent by the client.");

				break;
			}
		}

		// Only packets that reach this point are reported for acknowledgement; early returns above
		// skip it.
		ackManager.onPacketReceived(packet);

		// Receiving a packet restarts the idle clock and sets ackDelayStart. sendPacket clears
		// ackDelayStart on the next ack-eliciting send.
		if (idleTimeout > 0)
		{
			lastActivity = System.currentTimeMillis();
			ackDelayStart = lastActivity;
		}
	}

	/**
	 * The server's list is the outer loop, so the first of its versions that appears in
	 * supportedVersions wins, and the client's own order does not matter.
	 */
	private long findSupportedVersion(long[] versions)
	{
		for(int i=0; i< versions.length; i++)
		{
			for(int j=0; j< supportedVersions.length; j++)
			{
				if(versions[i]==supportedVersions[j])
					return versions[i];
			}
		}
		return -1;
	}

	/**
	 * The error callback runs before the info log entry.
	 */
	public void reportError(int errorCode, String text)
	{
		onError(errorCode, text);
		logInfo("ERROR: " + text);
	}

	/**
	 * Log levels: 3 for debug, 2 for verbose, 1 for info, compared against getLogLevel.
	 */
	public void logDebug(String text)
	{
		if (getLogLevel() >= 3)
			onLogEntry(3, text, "DEBUG");
	}

	public void logVerbose(String text)
	{
		if (getLogLevel() >= 2)
			onLogEntry(2, text, "VERB");
	}

	public void logInfo(String text)
	{
		if (getLogLevel() >= 1)
			onLogEntry(1, text, "INFO");
	}

	public boolean isLogCongestionControl()
	{
		// The flags default to true, so log level 3 alone turns on these detailed logs until an
		// option clears them.
		return logLevel >= 3 && logCongestionControl;
	}

	public boolean isLogFlowControl()
	{
		return logLevel >= 3 && logFlowControl;
	}

	public boolean isLogRtt()
	{
		return logLevel >= 3 && logRtt;
	}

	public boolean isLogLossDetection()
	{
		return logLevel >= 3 && logLossDetection;
	}

	public boolean isLogReceivedPackets()
	{
		return logLevel >= 3 && logReceivedPackets;
	}

	private void startSenderThread()
	{
		// The thread runs senderLoop until state becomes 0. The daemon flag comes from the base
		// class.
		senderThread = Platform.createThread(new Runnable()
		{
			@Override
			public void run()
			{
				senderLoop();
			}
		});

		senderThread.setDaemon(daemon);
		senderThread.setName("QUIC-Sender-Thread");
		senderThread.start();
	}

	private void waitForSenderExit()
	{
		// Setting state 0 fails the sender loop's condition on its next check. The loop then
		// clears senderThread, which ends this wait; if no thread was started, the wait ends at
		// once.
		state = 0;
		synchronized (lock)
		{
			while (senderThread != null)
				doEvents();
		}
	}

	final int SENDER_ACTION_NOP = 0;
	final int SENDER_ACTION_INITIAL = 1;
	final int SENDER_ACTION_HANDSHAKE = 2;
	final int SENDER_ACTION_APP = 3;

	private void senderLoop()
	{
		// Each pass queues blocked frames and ACKs, checks the loss timer, and then sends at most
		// one packet, or one probe, chosen by senderAction.
		while (state != 0)
		{
			synchronized(lock)
			{
				queueControlFrames();
				queueAckFrames();
				checkLossTimer();

				boolean sent = false;
				switch (senderAction)
				{
				case SENDER_ACTION_NOP:
					// The default order is queued Initial, then queued Handshake. After the
					// handshake a full app packet follows; before it, only a queued app ACK is
					// sent on its own.
					sent = trySend(0, false) || trySend(1, false);
					if (handshakeDone)
						sent = sent || trySend(2, false);
					else
						sent = sent || sendPendingFrame();
					break;

				case SENDER_ACTION_INITIAL:
					sent = trySend(0, true);
					break;

				case SENDER_ACTION_HANDSHAKE:
					sent = trySend(1, true);
					break;

				case SENDER_ACTION_APP:
					sent = trySend(2, true);
					break;
				}

				// A forced action from setSenderAction is carried out once and then falls back to
				// the default.
				senderAction = SENDER_ACTION_NOP;

				// keep-alive: send a probe shortly before the idle timeout expires
				if (sent == false && idleTimeout > 0 && lastActivity > 0 && keepAlive)
				{
					// The keep-alive sends a probe when less than one second of idle time is left.
					// For example, with idleTimeout 30000 and lastActivity T, it fires on an idle
					// pass between T+29000 and T+30000.
					long idleTimeLeft = idleTimeout + lastActivity - System.currentTimeMillis();
					if (idleTimeLeft > 0 && idleTimeLeft < 1000)
						sent = trySend(2, true);
				}

				if (sent == false)
				{
					// Before the handshake completes the delay is 0, so the loop runs again
					// immediately.
					int delay = getSenderDelay();
					if (delay > 0)
						Utils.waitOn(lock, delay);
				}
			}
		}

		logDebug("Sender thread exited.");
		senderThread = null;
	}

	private final int getSenderDelay()
	{
		// Without a pending ACK the thread waits 20 ms. With one, it waits the time elapsed since
		// the ACK started, capped at 20 ms. For example, an ACK pending for 5 ms gives a 5 ms
		// wait.
		if (handshakeDone == false)
			return 0;

		long startTime = ackManager.getAckStartTime();
		if (startTime == 0)
			return 20;

		return Math.min(20, (int)(System.currentTimeMillis() - startTime));
	}

	private boolean trySend(int level, boolean ptoTimeout)
	{
		// Levels 0 and 1 take from pendingPackets, and level 2 builds a fresh app packet. With
		// ptoTimeout set, a level with nothing to send gets a PING probe instead, so a forced
		// action always returns true.
		boolean sent = false;
		if (level == 0 || level == 1)
			sent = sendPacketFromQueue(level, ptoTimeout);
		else if (level == 2)
			sent = sendAppPacket();

		if (sent)
			return true;

		if (ptoTimeout == false)
			return false;

		sendProbe(level);
		return true;
	}

	private boolean sendPendingFrame()
	{
		AckFrame af = null;
		// The scan runs from the end of the queue, so the most recently queued AckFrame is sent
		// alone. Other frames stay queued, although buildAppPacketFromFrames may still attach a
		// current ACK.
		for (int i = pendingFrames.size() - 1; i >= 0; i--)
		{
			Frame frame = (Frame) pendingFrames.elementAt(i);
			if (frame instanceof AckFrame)
			{
				af = (AckFrame) frame;
				pendingFrames.removeElementAt(i);
				break;
			}
		}

		if (af == null)
			return false;

		sendPacket(buildAppPacketFromFrame(af));
		return true;
	}

	private boolean sendPacketFromQueue(int level, boolean ptoTimeout)
	{
		// The first queued packet of that level's type is sent. When there is none and a probe
		// timeout fired, an unacked packet at that level is rebuilt with a fresh packet number
		// after removing its last AckFrame.
		int index = findPacketIndex(pendingPackets, level);
		if (index < 0)
		{
			if (ptoTimeout == false)
				return false;

			SentPacket sp = lossDetector.getUnackedPacket(level);
			if (sp == null)
				return false;

			index = pendingPackets.size();

			Vector frames = sp.getPacket().getFrames();
			for (int i = frames.size() - 1; i >= 0; i--)
				if (frames.elementAt(i) instanceof AckFrame)
				{
					frames.removeElementAt(i);
					break;
				}

			Packet pkt = level == 0 ? buildInitialPacketFromFrames(frames) : buildHandshakePacketFromFrames(frames);

			if (isLogLossDetection())
				logDebug("PTO timeout during handshake, resent an unacked packet: " + sp.getPacket().toString());

			pendingPackets.add(pkt);
		}

		Packet pkt = (Packet) pendingPackets.elementAt(index);
		pendingPackets.removeElementAt(index);
		sendPacket(pkt);
		return true;
	}

	private boolean sendAppPacket()
	{
		AppPacket pkt = buildNextAppPacket();
		if (pkt == null)
			return false;

		sendPacket(pkt);
		return true;
	}

	private AppPacket buildNextAppPacket()
	{
		// The budget starts at 1200 bytes and shrinks to the congestion credit. With no credit,
		// only a single ACK frame may go. For example, with a credit of 800 and 30 bytes of
		// control frames, 770 bytes are left for stream data.
		int maxSize = 1200;
		int used = 0;
		Vector frames = new Vector();
		boolean ackOnly = false;

		//congestion control
		long credit = congestion.getAvailableWindow();
		if (credit <= 0)
			ackOnly = true;
		else if (credit < maxSize)
			maxSize = (int)credit;

		//connection frames
		for (int i = pendingFrames.size() - 1; i >= 0; i--)
		{
			Frame frame = (Frame)pendingFrames.elementAt(i);
			if (ackOnly && (frame instanceof AckFrame) == false)
				continue;

			int len = frame.getLength();
			if ((used + len) > maxSize)
				break;

			frames.add(frame);
			used += len;
			pendingFrames.removeElementAt(i);

			if (ackOnly)
				break;
		}

		//stream frames
		if (flow.getSendWindow() > 0 && ackOnly == false && streamsToSend.size() > 0)
		{
			while (streamsToSend.size() > 0)
			{
				// No new stream frame is started once fewer than 128 bytes remain; for example,
				// 1100 used out of 1200 stops here.
				if (used + 128 > maxSize)
					break;

				//find a stream that has available window
				int index = 0;
				QuicStream st = (QuicStream)streamsToSend.elementAt(index);
				if (st.getFlowController().getSendWindow() == 0)
				{
					while(st.getFlowController().getSendWindow() == 0)
					{
						index++;
						if (index >= streamsToSend.size())
							break;

						st = (QuicStream)streamsToSend.elementAt(index);
					}

					// When every scheduled stream has a zero stream window, no stream data goes in
					// this packet.
					if (index >= streamsToSend.size())
						break;
				}

				streamsToSend.removeElementAt(index);

				// Streams are taken in round-robin order: each is removed from the front, and
				// further down it is added back at the end if it still has work.
				StreamFrame sf = st.nextFrame(maxSize - used);

				if (sf != null)
				{
					frames.add(sf);
					used += sf.getLength();
				}
				else if (st.isFinished())
				{
					//stream is finished: send its remaining control frames
					Vector controlFrames = st.getControlFrames();
					for (int i = 0; i < controlFrames.size(); i++)
					{
						Frame frame = (Frame)controlFrames.elementAt(i);

						frames.add(frame);
						used += frame.getLength();
					}

					onStreamFinished(st.getId());
					streams.removeStream(st.getId());
				}

				// An unfinished stream with more data, or a finished one that just produced a
				// frame, is requeued. Any other stream is dropped from pendingStreams, so
				// scheduleStream can add it again later.
				if ((st.isFinished() == false && st.hasDataToSend()) || (st.isFinished() && sf != null))
				{
					streamsToSend.add(st);
				}
				else
					pendingStreams.remove(Long.valueOf(st.getId()));
			}
		}

		// Returning null lets trySend fall back to a probe on a timeout.
		if (frames.size() == 0)
			return null;

		return buildAppPacketFromFrames(frames);
	}

	private void sendProbe(int level)
	{
		Vector frames = new Vector();
		frames.add(new PingFrame());

		Packet packet = null;

		switch (level)
		{
		case 0:
			// The PING and the padding together make 1200 bytes, the minimum size of a client
			// Initial datagram.
			frames.add(new PaddingFrame(1200 - 1 /* ping frame */));
			packet = buildInitialPacketFromFrames(frames);
			break;

		case 1:
			frames.add(new PaddingFrame(3));
			packet = buildHandshakePacketFromFrames(frames);
			break;

		case 2:
			frames.add(new PaddingFrame(3));
			packet = buildAppPacketFromFrames(frames);
			break;
		}

		sendPacket(packet);
	}

	private void queueControlFrames()
	{
		//DATA_BLOCKED
		if (flow.isBlocked())
		{
			// These blocked frames are queued on every sender pass in which a limit is reached.
			queueFrame(new DataBlockedFrame(flow.getSendLimit()));
		}

		//STREAM_DATA_BLOCKED
		for (int i = 0; i < streamsToSend.size(); i++)
		{
			QuicStream st = (QuicStream)streamsToSend.elementAt(i);
			if (st.getFlowController().isBlocked())
				queueFrame(new StreamDataBlockedFrame(st.getId(), st.getFlowController().getSendLimit()));
		}
	}

	private void queueAckFrames()
	{
		// During the handshake, Initial and Handshake ACKs are sent as their own packets, with the
		// Initial one padded. App-level ACKs always join pendingFrames.
		if (handshakeDone == false)
		{
			//these frames will not go into pending list
			AckFrame af = ackManager.getAckFrame(0, true);
			if (af != null)
				pendingPackets.add(buildInitialPacket(af));

			af = ackManager.getAckFrame(1, true);
			if (af != null)
				pendingPackets.add(buildHandshakePacket(af));
		}

		//these frames will go into app packet
		AckFrame af = ackManager.getAckFrame(2, true);
		if (af != null)
			queueFrame(af);
	}

	private void checkLossTimer()
	{
		long deadline = lossDetector.timerDeadline;
		// A deadline of 0 or less means the loss timer is not armed.
		if (deadline > 0 && System.currentTimeMillis() > deadline)
		{
			lossDetector.onTimeout();
		}
	}

	public void queueCryptoData(byte[] text)
	{
		Vector frames;
		Packet packet = null;

		// The state decides what is queued. States 1 and 2 build a client Initial carrying the
		// transport parameters. State 3 builds a Handshake packet with the given TLS bytes at
		// crypto offset 0. State 4 sends an empty app packet immediately. Other states do nothing.
		switch (state)
		{
		case 1:
		case 2:
			frames = new Vector();

			localParams.initialSourceConnectionId = connectionIds.getSourceId();
			logVerbose("Transport Parameter: " + localParams.toString());

			byte[] tp = tls.encodeTransportParams(localParams);

			frames.add(new CryptoFrame(0, tp));

			//ACK
			AckFrame af = this.ackManager.getAckFrame(0, true);
			if (af != null)
				frames.add(af);

			//PADDING
			frames.add(new PaddingFrame(1200 - tp.length - (af == null ? 0 : af.getLength())));

			InitialPacket initPacket = buildInitialPacketFromFrames(frames);
			// The initial keys are derived from this packet's destination id before the sender
			// thread encodes it, so a Retry's new id gives new keys.
			tls.deriveInitialKeys(initPacket.getDestinationConnectionId());

			packet = initPacket;
			pendingPackets.add(packet);
			break;

		case 3:
			frames = new Vector();
			frames.add(new CryptoFrame(0, text));

			//ACK
			af = this.ackManager.getAckFrame(1, true);
			if (af != null)
				frames.add(af);

			//PADDING
			frames.add(new PaddingFrame(1200 - text.length - (af == null ? 0 : af.getLength())));

			packet = buildHandshakePacketFromFrames(frames);
			pendingPackets.add(packet);

			if (isClient())
			{
				// The client drops its Initial keys as soon as it queues its first Handshake
				// packet. This also discards Initial packets that are still queued or in flight.
				discardKeys(0);
			}

			break;

		case 4:
			AppPacket appPacket = new AppPacket();
			appPacket.setConnectionId(this.connectionIds.getDestinationId());
			appPacket.setPacketNumber(this.lossDetector.appPacketNumber ++);
			appPacket.setConnectionId(this.connectionIds.getDestinationId());

			packet = appPacket;
			sendPacket(packet);
			break;

		default:
			break;
		}
	}

	private void sendPacket(Packet pkt)
	{
		try
		{
			// Every packet is encoded into the one shared 1500-byte buffer. It is registered with
			// the loss detector and the congestion controller before it reaches the network.
			sendBuffer.reset();
			pkt.encode(sendBuffer, tls);
			lossDetector.onPacketSent(pkt);
			congestion.onPacketSent(pkt);

			if (getLogLevel() >= 2)
				logVerbose("==>" + pkt.toString());

			// The server role hands a fresh array to onSendDatagram, and the client sends from the
			// buffer directly.
			if (isServer())
			{
				byte[] bytes = sendBuffer.toArray();
				onSendDatagram(bytes, 0, bytes.length);
			}
			else
				sendDatagram(sendBuffer.getBuffer(), 0, sendBuffer.getLength());

			// Only the first ack-eliciting send after a receipt restarts the idle clock.
			if (ackDelayStart > 0 && pkt.isAckEliciting())
			{
				lastActivity = System.currentTimeMillis();
				ackDelayStart = 0;
			}
		}
		catch (Exception ex)
		{
			// Any failure in encoding, accounting or sending becomes error 508 and is not
			// rethrown.
			onError(508, "Failed to send packet.");
		}
	}

	protected void onSendDatagram(byte[] data, int start, int len)
	{
	}

	private int findPacketIndex(Vector pkts, int level)
	{
		// The result is the index of the first packet of the level's type, or -1 when the vector
		// is empty or has no match. A level outside 0 to 2 matches the first packet.
		if (pkts == null || pkts.size() == 0)
			return -1;

		int index = 0;
		for (index = 0; index < pkts.size(); index ++)
		{
			Packet pkt = (Packet)pkts.elementAt(index);
			if (level == 0)
			{
				if (pkt instanceof InitialPacket)
					break;
			}
			else if (level == 1)
			{
				if (pkt instanceof HandshakePacket)
					break;
			}
			else if (level == 2)
			{
				if (pkt instanceof AppPacket)
					break;
			}
			else
				break;

		}

		if (index >= pkts.size())
			index = -1;

		return index;
	}

	private InitialPacket buildInitialPacket(Frame frame)
	{
		Vector frames = new Vector();
		frames.add(frame);

		//PADDING
		frames.add(new PaddingFrame(1200 - frame.getLength()));

		return buildInitialPacketFromFrames(frames);
	}

	private InitialPacket buildInitialPacketFromFrames(Vector frames)
	{
		InitialPacket initPacket = new InitialPacket(version);
		initPacket.setSourceConnectionId(this.connectionIds.getSourceId());
		initPacket.setDestinationConnectionId(this.connectionIds.getDestinationId());

		// Packet numbers are taken from the loss detector's counters when a packet is built, not
		// when it is sent.
		initPacket.setPacketNumber(this.lossDetector.initialPacketNumber ++);
		initPacket.setToken(this.token);

		for (int i = 0; i < frames.size(); i++)
			initPacket.addFrame((Frame)frames.elementAt(i));

		return initPacket;
	}

	private HandshakePacket buildHandshakePacket(Frame frame)
	{
		Vector frames = new Vector();
		frames.add(frame);

		return buildHandshakePacketFromFrames(frames);
	}

	private HandshakePacket buildHandshakePacketFromFrames(Vector frames)
	{
		HandshakePacket hsPacket = new HandshakePacket(version);
		hsPacket.setSourceConnectionId(this.connectionIds.getSourceId());
		hsPacket.setDestinationConnectionId(this.connectionIds.getDestinationId());

		hsPacket.setPacketNumber(this.lossDetector.handshakePacketNumber ++);
		hsPacket.setSourceConnectionId(this.connectionIds.getSourceId());
		hsPacket.setDestinationConnectionId(this.connectionIds.getDestinationId());

		for (int i = 0; i < frames.size(); i++)
			hsPacket.addFrame((Frame)frames.elementAt(i));

		return hsPacket;
	}

	private AppPacket buildAppPacketFromFrame(Frame frame)
	{
		Vector frames = new Vector();
		frames.add(frame);

		return buildAppPacketFromFrames(frames);
	}

	private AppPacket buildAppPacketFromFrames(Vector frames)
	{
		//ACK
		AckFrame af = this.ackManager.getAckFrame(2, true);
		if (af != null)
			frames.add(af);

		AppPacket appPacket = new AppPacket();
		appPacket.setConnectionId(this.connectionIds.getDestinationId());
		appPacket.setPacketNumber(this.lossDetector.appPacketNumber ++);
		appPacket.setConnectionId(this.connectionIds.getDestinationId());

		for (int i = 0; i < frames.size(); i++)
			appPacket.addFrame((Frame)frames.elementAt(i));

		return appPacket;
	}

	public boolean isAddressValidated()
	{
		// A client treats the peer's address as validated once the handshake is done or a level-1
		// ACK has arrived. A server always reports it as validated.
		if (isClient())
			return handshakeDone || peerResponded;

		return true;
	}

	public boolean isHandshakeComplete()
	{
		return handshakeDone;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public TlsSession getTlsSession()
	{
		return tls;
	}

	public BackoffTimer getBackoff()
	{
		return backoff;
	}

	public FlowController getFlowController()
	{
		return flow;
	}

	public TransportParams getPeerParams()
	{
		return peerParams;
	}

	public long getSendCredit()
	{
		if (isEnabled() == false)
			return 0;

		// The send credit is the smaller of the congestion window and the connection send window.
		// For example, 20000 and 5000 give 5000.
		return Math.min(congestion.getAvailableWindow(), flow.getSendWindow());
	}

	public void onPacketAcked(SentPacket packet)
	{
		congestion.onBytesAcked(packet.size);
	}

	public void onPacketsAcked(Vector sentPackets)
	{
		// Congestion is updated first. Then each stream frame in an acked app packet is confirmed
		// to its stream, and each acked ACK frame is reported to ackManager.
		congestion.onPacketsAcked(sentPackets);

		for (int i = 0; i < sentPackets.size(); i++)
		{
			SentPacket packet = (SentPacket)sentPackets.elementAt(i);
			Packet rp = packet.getPacket();
			if (rp instanceof AppPacket)
			{
				Vector frames = rp.getFrames();
				for (int j = 0; j < frames.size(); j++)
				{
					Frame frame = (Frame)frames.elementAt(j);
					if (frame instanceof StreamFrame)
					{
						StreamFrame sf = (StreamFrame)frame;

						QuicStream st = streams.getStream(sf.streamId);
						if (st != null)
							st.onFrameAcked(sf);
						else
							logVerbose("Discard Ack Frames: " + sf.toString());
					}
					else if (frame instanceof AckFrame)
						ackManager.onAckFrameAcked(rp.getEncryptionLevel(), (AckFrame)frame);
				}
			}
		}
	}
	
	public void onPacketsLost(Vector sentPackets)
	{
		congestion.onPacketsLost(sentPackets);

		for (int i = 0; i < sentPackets.size(); i++)
		{
			SentPacket packet = (SentPacket)sentPackets.elementAt(i);
			Packet rp = packet.getPacket();
			long oldPkNumber = rp.getPacketNumber();

			// Lost Initial and Handshake packets are renumbered in place and requeued whole.
			if (rp instanceof InitialPacket)
			{
				rp.setPacketNumber(this.lossDetector.initialPacketNumber ++);
				pendingPackets.add(rp);
				logVerbose("Retransmit packet: " + "OldPkNum(" + oldPkNumber + "), NewPkNum(" + rp.getPacketNumber() + ")");
			}
			else if (rp instanceof HandshakePacket)
			{
				rp.setPacketNumber(this.lossDetector.handshakePacketNumber ++);
				pendingPackets.add(rp);
				logVerbose("Retransmit packet: " + "OldPkNum(" + oldPkNumber + "), NewPkNum(" + rp.getPacketNumber() + ")");
			}
			else if (rp instanceof AppPacket)
			{
				// Lost app packets are split up: stream frames go back to their streams to be
				// resent, and every other frame, including ACKs, is queued again.
				Vector frames = rp.getFrames();
				
				for (int j = 0; j < frames.size(); j++)
				{
					Frame frame = (Frame)frames.elementAt(j);
					if (frame instanceof StreamFrame)
					{
						//ask the stream to retransmit
						StreamFrame sf = (StreamFrame)frame;

						QuicStream st = streams.getStream(sf.streamId);
						// a stream that finished and was removed has nothing left to resend
						if (st == null)
							continue;
						st.onFrameLost(sf);

						scheduleStream(st);
					}
					else
						pendingFrames.add(frame);
				}
			}
			else
			{
				reportError(-1, "Unhandled loss packet for: " + rp.getType());
			}
		}
	}

	public void setSenderAction(int level, boolean timeoutFired)
	{
		synchronized(lock)
		{
			// An app-level forced send is refused unless a probe timeout fired. A valid request
			// replaces any action still pending and runs on the next sender pass.
			if (timeoutFired == false && level == 2)
			{
				reportError(-1, "Error: Required to sending APP ack eliciting packet when it's not PTO timeout");
				return;
			}

			switch (level)
			{
			case 0:
				senderAction = SENDER_ACTION_INITIAL;
				break;

			case 1:
				senderAction = SENDER_ACTION_HANDSHAKE;
				break;

			case 2:
				senderAction = SENDER_ACTION_APP;
				break;
			}
		}
	}

	public void onHandshakeDone()
	{
	}

	public void discardKeys(int level)
	{
		// Packets at that level are removed from the loss detector, and their bytes are removed
		// from the congestion flight. Queued unsent packets at that level are dropped too.
		congestion.onPacketsDiscarded(lossDetector.discardPackets(level));

		for (int i = pendingPackets.size() - 1; i >= 0; i--)
		{
			Packet pkt = (Packet)pendingPackets.elementAt(i);
			if (pkt.getEncryptionLevel() == level)
				pendingPackets.removeElementAt(i);
		}

		// The flags make processPacket drop any later Initial or Handshake packets.
		if (level == 0)
		{
			initialKeyDropped = true;
			logVerbose("Discard Initial Key");
		}
		else if (level == 1)
		{
			handshakeKeyDropped = true;
			logVerbose("Discard Handshake Key");
		}
	}

	public boolean isZeroRtt()
	{
		return false;
	}

	public void sendStreamFlowFrame(boolean streamLevel, long streamId)
	{
		// The frame advertises the current receive limit. The stream id must exist; the
		// STREAM_DATA_BLOCKED handler checks this before calling.
		if (streamLevel == false)
		{
			queueFrame(new MaxDataFrame(flow.getReceiveLimit()));
		}
		else
		{
			QuicStream st = streams.getStream(streamId);
			queueFrame(new MaxStreamDataFrame(streamId, st.getFlowController().getReceiveLimit()));
		}
	}
	
	public void applyPeerParams()
	{
		peerParams = tls.getPeerTransportParams();
		logVerbose("Transport Parameter (Peer): " + peerParams.toString());

		//Apply connection level flow control
		flow.setSendLimit(peerParams.initialMaxData);

		//idle timeout
		if (peerParams.idleTimeout == 0 && localParams.idleTimeout == 0)
			idleTimeout = 0;
		else if (peerParams.idleTimeout > 0 && peerParams.idleTimeout < localParams.idleTimeout)
			idleTimeout = peerParams.idleTimeout;
		else
			idleTimeout = localParams.idleTimeout;

		//Apply stream limitation
		streams.setLocalMaxBidiStreams(localParams.initialMaxStreamsBidi);
		streams.setLocalMaxUniStreams(localParams.initialMaxStreamsUni);

		// The peer's limits govern how many streams this side may open, and the local limits
		// govern how many the peer may open.
		streams.setMaxBidiStreams(peerParams.initialMaxStreamsBidi);
		streams.setMaxUniStreams(peerParams.initialMaxStreamsUni);
	}

	public void completeHandshake()
	{  
		// App keys replay any held app datagrams. A server marks the handshake done here, while a
		// client waits for HANDSHAKE_DONE.
		onKeyAvailable(2);
		if (isClient() == false)
		{
			markHandshakeDone();
		}
	}

	public void markHandshakeDone()
	{
		// Once this flag is set, the sender loop sends full app packets instead of only queued
		// ACKs, and receive stops holding packets back.
		handshakeDone = true;
		initialCrypto.reset();
		handshakeCrypto.reset();

		discardKeys(1);
	}

	public void queueFrame(Frame frame)
	{
		pendingFrames.add(frame);
	}

	public void onKeyAvailable(int encryptionLevel)
	{
		if (encryptionLevel == 0)
		{
		}
		else if (encryptionLevel == 1)
		{
			logDebug("Handshake key is available");

			if (pendingHandshakePackets.size() > 0)
			{
				logDebug("Pending Handshake packets count: " + pendingHandshakePackets.size() + ", try to decrypt them");

				// Each held datagram is fed back through receive and followed by drainPackets. A
				// failure is reported and the loop goes on, and the list is cleared afterwards.
				for (int i = 0; i < pendingHandshakePackets.size(); i++)
				{
					try
					{
						byte[] packet = (byte[])pendingHandshakePackets.elementAt(i);
						receive(packet, getRemoteHost(), getRemotePort());
						drainPackets();
					}
					catch (Exception ex)
					{
						reportError(QuicException.getErrorCode(ex), "Failed to parse the queued handshake packet: " + QuicException.getErrorMessage(ex));
					}
				}

				pendingHandshakePackets.clear();
			}
		}
		else if (encryptionLevel == 2)
		{
			logDebug("App key is available");

			if (pendingAppPackets.size() > 0)
			{
				logDebug("Pending App packets count: " + pendingAppPackets.size() + ", try to decrypt them");

				for (int i = 0; i < pendingAppPackets.size(); i++)
				{
					try
					{
						byte[] packet = (byte[])pendingAppPackets.elementAt(i);
						receive(packet, getRemoteHost(), getRemotePort());					
						drainPackets();
					}
					catch (Exception ex)
					{
						reportError(QuicException.getErrorCode(ex), "Failed to parse the queued App packet: " + QuicException.getErrorMessage(ex));
					}
				}

				pendingAppPackets.clear();
			}
		}
	}
	
	private void scheduleStream(QuicStream st)
	{
		// pendingStreams works as a membership set keyed by stream id, so a stream appears in
		// streamsToSend at most once.
		if (Utils.getValue(pendingStreams, Long.valueOf(st.getId())) == null)
		{
			Utils.putValue(pendingStreams, Long.valueOf(st.getId()), Long.valueOf(st.getId()));
			streamsToSend.add(st);
		}
	}

	/**
	 * These fields carry the arguments of the last stream action into performAction.
	 */
	private long streamId;
	private byte[] pendingData = null;
	private int dataOffset = 0;
	private int dataLength = 0;
	private boolean fin = false;
	private boolean inStreamWrite = false;
	private long errorCode = 0;

	
	public QuicConnection(Object owner, Object context)
	{
		super(owner, context);	
		// Building the subcomponents here means the getters return objects even before the first
		// connect.
		resetState();
	}
	
	/**
	 * Only membership matters, because findSupportedVersion walks the server's list first.
	 */
	private long[] supportedVersions = new long[]{Packet.VERSION_2, 1L};
	
	// ===============================Member Variables===========================================
	private TlsSession tls = null;
	private TransportParams localParams = new TransportParams();
	private TransportParams peerParams = null;
	private ConnectionIds connectionIds = new ConnectionIds();
	private StreamManager streams = null;
	private LossDetector lossDetector = null;
	
	private AckManager ackManager = null;
	private BackoffTimer backoff =new BackoffTimer();
	private CongestionController congestion = null;
	private FlowController flow = null;
	
	/**
	 * The connection states are listed in the opening comment; only the client reaches 4 here,
	 * through HANDSHAKE_DONE.
	 */
	private int state = 0;
	private Thread senderThread = null;
	private int senderAction = SENDER_ACTION_NOP;
	
	private boolean enabled = true;
	//App level
	private boolean handshakeDone = false;
	private boolean peerResponded = false;
	
	private Hashtable pendingStreams = new Hashtable(); //streamid(Long), streamid(Long)
	private Vector streamsToSend = new Vector();//QuicStream streams
	private Vector pendingFrames = new Vector();//App control frames instances of Frame or its inherited classes
	private Vector pendingPackets = new Vector();//packets waiting for send instances of Packet or its inherited classes
	private boolean initialKeyDropped = false;
	private boolean handshakeKeyDropped = false;
	
	/**
	 * -1 means unset. The idle checks and the keep-alive act only on values above zero.
	 */
	private long idleTimeout = -1;
	private long ackDelayStart = -1;
	private long lastActivity = -1;
	private byte[] token = Platform.EMPTY_BYTES;
	
	/**
	 * The initial and maximum connection receive windows, in bytes, passed to each new
	 * FlowController. The stream and connection maxima below are only exposed through getters.
	 */
	private long initialWindow = 512 * 1024;
	private long maxWindow = 15 * 1024 * 1024;
	private long maxStreamWindow = 512 * 1024;
	private long maxConnWindow = 6 * 1024 * 1024;
	private boolean keepAlive=false;
	private boolean logCongestionControl = true;
	private boolean logFlowControl = true;
	private boolean logRtt = true;
	private boolean logLossDetection = true;
	private boolean logReceivedPackets = true;
	private boolean useBidirectionalStream=true;
	private int connectionTimeout = 0;
	private int maxCloseDelay = 3;

	private PacketBuffer sendBuffer = new PacketBuffer(new byte[1500]);

	private CryptoStream initialCrypto = new CryptoStream();
	private CryptoStream handshakeCrypto = new CryptoStream();
	private Vector pendingHandshakePackets = new Vector();
	private Vector pendingAppPackets = new Vector();
	
	private void resetState()
	{	
		// The TLS object is reset rather than replaced, so a reference obtained from getTlsSession
		// stays the same object across reconnects.
		if (tls == null)
			tls = new TlsSession(this);
		else 
			tls.reset();	
		
		peerParams = null;
		// Options, version, localParams, state and the sender thread are not touched, so they
		// carry over to the next connect.
		connectionIds = new ConnectionIds();
		streams = new StreamManager(this);
		lossDetector = new LossDetector(this);	
		ackManager = new AckManager(this);
		backoff =new BackoffTimer();
		congestion = new CongestionController(this);
		flow = new FlowController(this, initialWindow, maxWindow);	
		senderAction = SENDER_ACTION_NOP;
		
		//App level
		handshakeDone = false;
		peerResponded = false;
		
		pendingStreams = new Hashtable(); //streamid(Long), streamid(Long)
		streamsToSend = new Vector();//QuicStream streams
		pendingFrames = new Vector();//App control frames instances of Frame or its inherited classes
		pendingPackets = new Vector();//packets waiting for send instances of Packet or its inherited classes
		initialKeyDropped = false;
		handshakeKeyDropped = false;
		
		idleTimeout = -1;
		ackDelayStart = -1;
		lastActivity = -1;
		token =Platform.EMPTY_BYTES;
		
		initialCrypto.reset();
		handshakeCrypto.reset();
		pendingHandshakePackets.clear();
		pendingAppPackets.clear();
	}

	/**
	 * These callbacks and the ones after them have empty bodies, and subclasses override them to
	 * receive logs, events, errors, stream data and TLS decisions.
	 */
	public void onLog(int level, String description)
	{
	}

	public void onEvent(int code, String data)
	{
	}

	@Override
	public void onError(int errorCode, String errorDescription)
	{
	}

	public void onLogEntry(int logLevel, String logEntry, String logEntryType)
	{
	}

	public void onStreamClosed(long streamId)
	{
	}

	public void onStreamReset(long streamId)
	{
	}

	public void onStreamData(long streamId, byte[] buffer, int offset, int size)
	{
	}

	public void onStreamFinished(long streamId)
	{
	}

	public void onServerName(String serverName)
	{
	}

	public void onCertificateCheck(byte[] chain, String protocol, String cipherSuite,
			String serverName, boolean[] valid)
	{
	}

	public void onSessionTicket(String protocol, byte[] s, String fingerprintAlg, String fingerprint,
			String cipherSuite, boolean[] valid)
	{
	}

	public void onProtocolSelected(String protocolIdentifier, String protocolVersion)
	{
	}
	
	public void onCipherNegotiated(String protocolIdentifier, String protocolVersion, String cipherSuite,
			int[] cipherSuiteIds, String[] ciphers, String[] hashAlgorithms, String[] keyExchanges)
	{
	}
}
