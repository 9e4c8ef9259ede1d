/*
 * Wraps a view of a StreamSource for statistics reads. The object becomes valid only when
 * createView returns a view; in that case a listener copies the view's last record number into
 * lastRecordProperty each time the FX-synced stream size changes, and FX sync is started.
 * requestData passes a record range and channel list to the view, with replies delivered on the
 * caller's queue. shutdown removes the listener and shuts the view down.
 */
package quataLio;

import Channels.ChannelInfoRecord;

import dataSource.DeviceChannels;
import dataSource.SourceDataBufferList;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class StatsDataView {

	private StreamSourceView dataView;
	private StreamSource	streamSource;
	/**
	 * False when no view was created; dataView is then null and requestData must not be called.
	 */
	private boolean			isValid = false;

	/**
	 * Last record number of the view, refreshed on each FX-synced size change.
	 */
	public LongProperty lastRecordProperty = new SimpleLongProperty(0);
	private ChangeListener<Number> FXSyncListener = null;

	public StatsDataView(StreamSource streamSource) {

		this.streamSource   = streamSource;
	    this.dataView 		= streamSource.createView(0);
	    if (this.dataView != null) {
	    	// The listener is kept in FXSyncListener so shutdown can remove it.
	    	streamSource.streamSizeFXSynced.addListener(FXSyncListener = new ChangeListener<Number>() {

				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					lastRecordProperty.set(dataView.getLastRecordNumber());
				}

	    	});
	    	// Sync starts only after the listener is registered.
	    	this.streamSource.initFXSync();
	    	setValid(true);
	    }
	}

    /**
     * Returns false and reads nothing when the channel list is empty; otherwise it starts the read
     * and returns true, with the data arriving on replyQ.
     */
    public boolean requestData(LinkedBlockingQueue<SourceDataBufferList> replyQ, int len, double zoomLevel, DeviceChannels deviceChannelsRef, long startRecordNo, long endRecordNo){

    	boolean retVal = false;

    	if (deviceChannelsRef.size() != 0) {
    		// Copying gives the read its own channel list, separate from later changes to
    		// deviceChannelsRef.
    		ArrayList<ChannelInfoRecord> deviceChannels = new ArrayList<ChannelInfoRecord> (deviceChannelsRef);

	    	dataView.readData(deviceChannels,
	    						startRecordNo,
	    						endRecordNo,
	    						len,
	    						zoomLevel,
	    						replyQ
	    						, null);
	    	retVal = true;
    	}
		return retVal;
    }

    public void shutdown() {
    	// Any exception from removing the listener is ignored, so the view is still shut down.
    	if (FXSyncListener != null) {
    		try {
    			streamSource.streamSizeFXSynced.removeListener(FXSyncListener);
    		} catch (Exception e) {};
    	}
    	if (dataView != null) dataView.shutdown();
    }


    public long getFirstRecordNumber() { return streamSource.getFirstRecordNumber(); }
	/**
	 * First record number times sample period, e.g. record 10 with a period of 50 gives 500.
	 */
	public long getFirstRecordTimeUS() { return getFirstRecordNumber() * streamSource.getSamplePeriodUS();}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

}
