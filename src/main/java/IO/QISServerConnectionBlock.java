/*
 * Parses a connection string into protocol, address, port and timeout and resolves the address.
 * The block is marked valid only when every part converts and the protocol is tcp or rest. The
 * connection flags and the connection object are filled in later by QISIOServer and the connection
 * itself.
 */
package IO;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class QISServerConnectionBlock {
	
	static String addressPrefix = "::";
	static String portPrefix = ":";
	static String timeoutPrefix = "%";

	String protocolStr = null;
	String addressStr = null;
	String portStr = null;
	String timeoutStr = null;
	
	InetAddress iAddress;
	/**
	 * -1 means the string gave no value; openSocket then fills in the default port or timeout.
	 */
	int devicePort = -1;
	int deviceTimeout = -1;
	public boolean isConnected = false;
	public boolean isServerFound = false;
	public boolean isValid = false;
	
	public QUISIOServerConnection connection;
	

	public QISServerConnectionBlock(String connection) {
		decodeConnectionString(connection);
	}
	
	// format: protocol::address[:port][%timeout] (port and timeout in either order)
	public void decodeConnectionString(String connection) {
		int addressPrefixIdx = connection.indexOf(addressPrefix);
		// The port separator is searched for only after "::", so the colons of the prefix are not
		// taken for it.
		int portPrefixIdx = connection.indexOf(portPrefix, addressPrefixIdx + addressPrefix.length());
		int timeoutPrefixIdx = connection.indexOf(timeoutPrefix);
		int nextField;
		int lastField;
		int fieldEnd;
		
	
		
		// A string without "::" sets nothing, leaving protocolStr null and isValid false.
		if (addressPrefixIdx != -1) {
			protocolStr = connection.substring(0, addressPrefixIdx).toLowerCase();
			
			// A missing separator becomes Integer.MAX_VALUE, so min and max pick the first and the
			// second field. For "tcp::localhost:9722%5000" the indices are 3, 14 and 19, giving
			// address "localhost", port "9722" ending at 19, and timeout "5000" running to the
			// end.
			if ((portPrefixIdx != -1) || (timeoutPrefixIdx != -1)){
				if (portPrefixIdx == -1) {
					portPrefixIdx = Integer.MAX_VALUE;
				}
				if (timeoutPrefixIdx == -1) {
					timeoutPrefixIdx = Integer.MAX_VALUE;
				}
				nextField = Integer.min(portPrefixIdx, timeoutPrefixIdx);
				lastField = Integer.max(portPrefixIdx, timeoutPrefixIdx);
				addressStr = connection.substring(addressPrefixIdx + addressPrefix.length(), nextField);
				if (lastField == Integer.MAX_VALUE) {
					fieldEnd = connection.length();
				} else {
					fieldEnd = lastField;
				}
				if (nextField == portPrefixIdx) {
					portStr = connection.substring(portPrefixIdx + portPrefix.length(), fieldEnd);
				} else {
					timeoutStr = connection.substring(timeoutPrefixIdx + timeoutPrefix.length(), fieldEnd);
				}
				if (lastField != Integer.MAX_VALUE) {
					if (lastField == portPrefixIdx) {
						portStr = connection.substring(lastField + portPrefix.length());
					} else {
						timeoutStr = connection.substring(lastField + timeoutPrefix.length());
					}
				}
			} else {
				addressStr = connection.substring(addressPrefixIdx + addressPrefix.length());
			}
			// A resolve or number error leaves isValid false and keeps the fields parsed so far.
			try {
				iAddress = InetAddress.getByName(addressStr);
				if (portStr != null) {
					devicePort = Integer.valueOf(portStr);
				}
				if (timeoutStr != null) {
					deviceTimeout = Integer.valueOf(timeoutStr);
				}
				
				isValid = (protocolStr.contentEquals("tcp") || protocolStr.contentEquals("rest")) ;
			} catch (NumberFormatException | UnknownHostException e) {
			}
		}
	}
}
