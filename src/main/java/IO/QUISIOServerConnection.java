/*
 * Base connection that holds the device list parsed from the server's list reply; its connect,
 * close and command methods do nothing and are overridden by TCPConnectionNIO. deviceList is
 * guarded by synchronizing on the list itself, and prevResponse keeps the last reply so an
 * unchanged reply is not parsed again.
 */
package IO;

import RenlaTra.CmdStruct;

import java.util.ArrayList;
import java.util.List;

public class QUISIOServerConnection {
	protected List<String> deviceList = new ArrayList<String>();
	public boolean receivedListUpdate = false;
	
	
	
	/**
	 * Returns a copy made under the list lock, so callers can iterate while the poll thread
	 * rewrites the list.
	 */
	public List<String> getAttachedDeviceList() {
		List<String> retVal = null;
		synchronized (deviceList) {
			retVal = new ArrayList<String>(deviceList);
		}
		return retVal;
	}
	
	List<String> prevResponse = new ArrayList<String>();
	/**
	 * Removes the last element from the caller's list. A change is flagged when a line differs or
	 * the reply is longer or shorter: with previous lines a and b, the reply a, b, c stops at c
	 * because the index has reached 2.
	 */
	protected boolean responseToDeviceList(List<String> response) {
		boolean updateNeeded = false;
		int nameStart;
		String s;
		int prevResponseIdx = 0;
		
		//drop the last line of the response
		if (response.size() != 0) {
			response.remove(response.size() - 1);
		}
		if (prevResponse.size() != 0) {
			for (String respLine : response) {
				if (prevResponseIdx >= prevResponse.size()) {
					updateNeeded = true;
				} else {
					updateNeeded = prevResponse.get(prevResponseIdx).equals(respLine) == false;
					prevResponseIdx++;
				}
				if (updateNeeded)
					break;
			}
			updateNeeded |= prevResponseIdx != prevResponse.size();
		} else {
			updateNeeded = true;
		} 
	
		if (updateNeeded) {
			prevResponse.clear();
			// While receivedListUpdate is false, prevResponse stays empty, so the next call again
			// reports a change.
			if (receivedListUpdate) {
				prevResponse.addAll(response);
			}
			synchronized (deviceList) {
				deviceList.clear();
				for (String respLine : response) {
					// A name is the text after the first ") ", so "1) devA" gives "devA"; lines
					// without it are skipped.
					nameStart = respLine.indexOf(") ");
					if (nameStart != -1) {
						s = respLine.substring(nameStart + 2);
						deviceList.add(s);
					}
				}
			}
		}
		return updateNeeded;
	}
	
	public void clearDeviceList() {
		synchronized (deviceList) {
			deviceList.clear();
		}
	}

	public void invalidateDeviceList() {
		clearDeviceList();
		prevResponse.clear();
	}

	public void connect() {
	}
	public void forceClose() {
	}

	public void executeCommand(CmdStruct cmd) {
	}

	public void executeBulkDataCommand(CmdStruct cmd) {
	}
	
	
}
