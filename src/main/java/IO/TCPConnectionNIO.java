/*
 * Carries the QIS connection over a non-blocking SocketChannel, opened lazily with retries and
 * read by polling in 1 ms steps. Text commands end in CRLF, and reply lines are gathered until one
 * starts with ">". Bulk commands read a little-endian header whose counts give the packet length.
 * A fair single-permit semaphore serializes commands from the poll thread and callers, and a
 * failed exchange closes the socket so the next command reopens it.
 */
package IO;

import RenlaTra.CmdStruct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;

import src.com.quarch.utils.DebugUtil;

public class TCPConnectionNIO extends QUISIOServerConnection {
	public final QISIOServer qisioServer;
	/**
	 * One permit, fair: each command runs alone and in arrival order.
	 */
	private Semaphore cmdLock = new Semaphore(1, true);
	public TCPConnectionNIO(QISIOServer qisio) {
		this.qisioServer = qisio;
	}
    private volatile SocketChannel iSocket;

    private boolean isHeldOpen = false;
	/**
	 * Read timeout counted in polling steps of at least 1 ms; openSocket replaces it with the
	 * block's timeout.
	 */
	private int ourTimeout = 4000;
    private final int ioSleep = 1;
    public class DeviceDataBuffer {
        public int len = 0;
        public int idx = 0;
        public byte[] buffer;
    };
    private DeviceDataBuffer tcpDataBuffer = null;
    private DeviceDataBuffer tcpIncompleteDataBuffer = null;

    /**
     * isConnected is set before "$help" is sent, and more than two reply lines mark the server as
     * found. Only a failed open clears isConnected, since executeCommand catches its own errors.
     */
    @Override
    public void connect() {
        try {
			openSocket();
			qisioServer.connectionBlock.isConnected = true;
			CmdStruct cmd = new CmdStruct();		//send HELP
			cmd.command = "$help";
			executeCommand(cmd);
			//test response
			if ((cmd.response != null) && (cmd.response.size() > 2)) {
				qisioServer.connectionBlock.isServerFound = true;
			}
		} catch (IOException e) {
			qisioServer.connectionBlock.isConnected = false;
		}
    }

    /**
     * isHeldOpen makes __closeSocket return early; forceClose clears it first, so it always
     * closes.
     */
    public void holdOpen() {
    	
    	try {
			openSocket();
			isHeldOpen = true;
		} catch (IOException e) {
			isHeldOpen = false;
			e.printStackTrace();
		}
    }
    
    @Override
    public void forceClose() {
    	try {
			isHeldOpen = false;
			__closeSocket();
		} catch (IOException e) {
			e.printStackTrace();
		} 
    }
    private boolean socketIsOpen() {
        if ((iSocket != null) && (iSocket.isConnected()))
            return true;
        else
            return false;
    }
    private void openSocket() throws IOException {
		//open the socket    	
		int retryCount = 4;
		boolean openFail = true;

    	if (socketIsOpen() == true)
    		return;
		
		// Up to four attempts; after the decrement the wait is (4 - retryCount) * 500 ms, so 500,
		// 1000, 1500 and 2000 ms, to let the non-blocking connect finish. Setting retryCount to -1
		// on success ends the loop.
		while (retryCount > 0) {
			try {
				--retryCount;
				DebugUtil.debugMsgln("Opening");
				// Defaults are written back into the shared block, so every later open reuses
				// them.
				if (qisioServer.connectionBlock.devicePort == -1)
					qisioServer.connectionBlock.devicePort = QISIOServer.tcpPort; 
				if (qisioServer.connectionBlock.deviceTimeout == -1)
					qisioServer.connectionBlock.deviceTimeout = ourTimeout;
				ourTimeout = qisioServer.connectionBlock.deviceTimeout;
				iSocket = SocketChannel.open();	
				iSocket.configureBlocking(false);
				iSocket.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
				iSocket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
				iSocket.setOption(StandardSocketOptions.TCP_NODELAY, true);
				iSocket.connect(new InetSocketAddress(qisioServer.connectionBlock.iAddress, qisioServer.connectionBlock.devicePort));
				Thread.sleep((4 - retryCount) * 500);
				if (iSocket.isConnectionPending())
					iSocket.finishConnect();
				if (iSocket.isConnected()) {
					// Partial buffers from an earlier socket are dropped on each new connection.
					tcpDataBuffer = null;
					tcpIncompleteDataBuffer = null;
					openFail = false;
					retryCount = -1;
				}
			} catch (IOException e) {
				openFail = true;
			} catch (InterruptedException e) {
				openFail = true;
			}

		}
		
		if (openFail == true)
			throw new IOException("TCP: Socket Open Timeout"); 
	}

    private void __closeSocket() throws IOException {
        if (isHeldOpen)
        	return;
        
        DebugUtil.debugMsgln("Closing");
        if (iSocket != null)
        	iSocket.close();
        iSocket = null;
        tcpDataBuffer = null;
        tcpIncompleteDataBuffer = null;
    }

    private void writeTCP(byte[] buff) throws IOException, NotYetConnectedException
    {
    	ByteBuffer bBuffer = ByteBuffer.wrap(buff);
        iSocket.write(bBuffer);
    }

	/**
	 * Reads until len bytes arrive, until a read after some data returns nothing, or until
	 * ourTimeout polls have passed. Returns -1 if no byte came before the timeout and otherwise
	 * the total read, so a reply counts as complete at its first pause.
	 */
	private int tcpReadNIO(byte[] buff, int offset, int len) throws IOException {
		int bytesRead = -1;
		int msgBytes = -1;
		int timeout = ourTimeout;
		boolean haveAllData = false;
		boolean haveSomeData = false;
		
		while ((haveAllData == false) && (timeout-- > 0)) {
			try {
				ByteBuffer bBuffer = ByteBuffer.wrap(buff, offset, len);
				Thread.sleep(1);
				msgBytes = iSocket.read(bBuffer);
				if (msgBytes > 0) {
					haveSomeData = true;
					offset += msgBytes;
					len -= msgBytes;
					if (bytesRead < 0)
						bytesRead = msgBytes;
					else
						bytesRead += msgBytes;
					if (len <= 0) {
						haveAllData = true;
						break;
					}
				} else if (haveSomeData) {
					haveAllData = true;
					break;
				}
			} catch (InterruptedException e) {
			}
		}
		return bytesRead;
	}
	
    /**
     * Each call reads into a fresh 4096-byte buffer kept in tcpDataBuffer, whose len tells
     * doTextIO how many bytes are valid; getting no data before the timeout throws.
     */
    private byte[] readTCP() throws IOException
    {
    	int approxLen = 0;
        byte[] retVal = null;
        boolean forceAckNeeded = false;

        approxLen = 4096;

        tcpDataBuffer = new DeviceDataBuffer();
        tcpDataBuffer.buffer = new byte[approxLen];
        tcpDataBuffer.len = tcpReadNIO(tcpDataBuffer.buffer, 0, tcpDataBuffer.buffer.length);

        if (tcpDataBuffer.len == 0) {
            retVal = null;
        }else if (tcpDataBuffer.len < 0){
    		throw new IOException("Timeout");
        }else {
            retVal = tcpDataBuffer.buffer;
        }
        return retVal;
    }
    
  	@Override
  	public void executeCommand(CmdStruct cmd) {
        // Waits even if interrupted, so a command never overlaps another.
        cmdLock.acquireUninterruptibly();
    	try {
            if (socketIsOpen() != true)
                openSocket();
            // openSocket throws when every attempt fails; the catch below turns that into a return
            // with no response.
            if (socketIsOpen() != true) {
                DebugUtil.debugMsgln("Error: Failed to Open Socket");
                return;
            }
            try {
    			doTextIO(cmd);
                // An empty reply closes the socket so the next command opens a fresh one.
                if (cmd.response.size() == 0) {
                    DebugUtil.debugMsgln("Error: Send Packet 0 Length Response (" + cmd.command + ")");
                    forceClose();
                }
            } catch (IOException e) {
                DebugUtil.debugMsgln("Error: Send Packet Fail (" + cmd.command + ")");
                forceClose();
            }
        } catch(IOException | NotYetConnectedException  | NullPointerException e) {
        } finally {
            cmdLock.release();
        }
        
        
    }

  	@Override
  	public void executeBulkDataCommand(CmdStruct cmd) {
        cmdLock.acquireUninterruptibly();
        
        try
        {
            if (socketIsOpen() != true)
                openSocket();
            try
            {
            	doBStreamIO(cmd);
            }
            catch (IOException e)
            {
                DebugUtil.debugMsgln("Send Packet Fail (" + cmd.command + ")");
    			// A failure adds a message and a ">" line, the same line doTextIO treats as the
    			// end of a reply.
    			cmd.addReplyStr("Send Packet Fail\n\r");
    			cmd.addReplyStr(">");
                forceClose();
            }
        } catch (IOException e) {
			e.printStackTrace();
		} finally {
            cmdLock.release();
        }
        
    }
    
    private void doBStreamIO(CmdStruct cmd) throws IOException
    {
        byte[] buf = null;
        // Line breaks inside the command are removed and exactly one CRLF is appended.
        String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        
        writeTCP(command.getBytes());
        buf = readStream();
        cmd.bArray = buf;
        if ((buf != null) && (cmd.bArray != null)) {
        	// The data is read little-endian, the same byte order as the header.
        	cmd.bBuffer = ByteBuffer.wrap(cmd.bArray);
        	cmd.bBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    private final int sizeofInt = 4;
    // little-endian int at startOffset
    private int bytesToInt(byte[] buf, int startOffset) {
    	int retVal = Integer.MIN_VALUE;
        if (startOffset < (buf.length - sizeofInt)) {
        	startOffset += sizeofInt - 1;
        	retVal =  buf[startOffset--] & 0xFF;
        	retVal =  (retVal << 8) + (buf[startOffset--] & 0xFF);
        	retVal =  (retVal << 8) + (buf[startOffset--] & 0xFF);
        	retVal =  (retVal << 8) + (buf[startOffset] & 0xFF);
        }
        return retVal;
    }

	/**
	 * Reused 128 KiB buffer; readStream returns this same array, so its data stays valid only
	 * until the next bulk read.
	 */
	private byte[] returnBuffer = new byte[128 * 1024];
    private byte[] readStream(){
        byte[] retVal = null;
        boolean forceAckNeeded = false;
        int currentLen = 0;
        int numStripes;
        int perStripe;
        int headerSize;
        int readLen;
        int packetLen = 0;
        
        try {
        	currentLen = tcpReadNIO(returnBuffer, currentLen, returnBuffer.length - currentLen);
            if (currentLen > 4 * 4) {
            	headerSize = bytesToInt(returnBuffer, 0);
            	perStripe = bytesToInt(returnBuffer, 4);
            	numStripes = bytesToInt(returnBuffer, 8);
            	packetLen = bytesToInt(returnBuffer, 12);
            	// The length in bytes is four times the header and data words: headerSize 4,
            	// perStripe 8 and numStripes 2 give (16 + 4) * 4 = 80.
            	packetLen = (perStripe * numStripes * 4) + (headerSize * 4);
            }
            // A first read of 16 bytes or fewer leaves packetLen at 0, and the result is null.
            if (packetLen == 0)
            	return null;
            // Keeps reading past pauses until the whole packet is in; a read that times out makes
            // the result null.
            while (currentLen < packetLen) {
            	readLen = tcpReadNIO(returnBuffer, currentLen, returnBuffer.length - currentLen);
            	if (readLen <= 0)
            		return null;
            	currentLen += readLen;
            }
        	retVal = returnBuffer;
        } catch(IOException e) {
            System.err.println("Socket Read Timeout");
            retVal = null;
        }
        return retVal;
    }

	private void doTextIO(CmdStruct cmd) throws IOException, NotYetConnectedException  {
		String command;
		String[] textStr;
		String replyStr = null;
		String s;
		boolean replyDone = false;
		byte[] buf = null;
		command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
		writeTCP(command.getBytes());

		// Each pass reads one chunk, splits it on CR, LF or CRLF and appends the lines, skipping
		// empty lines until the first text line. A line starting with ">" ends the reply, and so
		// does a read timeout.
		do
		{
			try {
				buf = readTCP();
				if (buf != null)
					replyStr = new String(buf, 0, tcpDataBuffer.len);
			} catch(IOException e) {
				replyDone = true;
			}
			if ((replyDone == false) && (replyStr != null)) {
				textStr = replyStr.split("\\r\\n|\\n|\\r");
				replyStr = null;
				if (textStr.length == 0) {
					replyDone = true;
				} else {
					for (String ss : textStr) {
						s = ss;
						if ((cmd.response.isEmpty() == false) || (s.equals("") == false)) {
							cmd.addReplyStr(s);
						}
						if (s.startsWith(">")) {
							replyDone = true;
							break;
						}
					}
				}
			}
		} while (replyDone == false);
	}
}
