/*
 * Keeps the state the chart window shares with a command-driven GUI: a start/stop button and a
 * streaming-status field that post updates to a shared queue, the current stream source, the
 * connected device string split into parts, and the recording path, recording name and
 * external-start flag. Globals creates one instance without a queue, so its controls start with
 * none until setGuiUpdateQueue hands the queue to every control in controlList. createDataView
 * blocks briefly until another caller has set a valid stream source.
 */
package application;

import cmdGUI.cmdGUIBase;
import cmdGUI.cmdGUIButton;
import cmdGUI.cmdGUITextField;
import cmdGUI.cmdGUIThreadUpdateCall;

import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ChartWindowCmdGUI
{
  private cmdGUIButton btnStartStop;
  private cmdGUITextField tfStreamingStatus;
  private ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> guiUpdateQueue;
  private List<cmdGUIBase> controlList = new ArrayList<cmdGUIBase>();
  private StreamSource streamSource;
  private StringProperty connectedDeviceProperty = new SimpleStringProperty("");
  private String recordingPath = "";
  private String recordingName = "";
  private boolean externalStreamStart = false;
  
  

  /**
   * Both controls are still built here, with a null queue that setGuiUpdateQueue replaces later.
   */
  public ChartWindowCmdGUI()
  {
    setBtnStartStop(null);
    createControls();
  }

  public ChartWindowCmdGUI(ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> guiUpdateQ)
  {
    setGuiUpdateQueue(guiUpdateQ);
    createControls();
  }

  private void createControls()
  {
    setBtnStartStop(new cmdGUIButton( getGuiUpdateQueue() ));
    setTfStreamingStatus(new cmdGUITextField(getGuiUpdateQueue()));
    controlList.add(btnStartStop);
    controlList.add(tfStreamingStatus);
  }

  public cmdGUIButton getBtnStartStop()
  {
    return btnStartStop;
  }

  private void setBtnStartStop(cmdGUIButton bntStartStop)
  {
    this.btnStartStop = bntStartStop;
  }

  public cmdGUITextField getTfStreamingStatus()
  {
    return tfStreamingStatus;
  }

  private void setTfStreamingStatus(cmdGUITextField tfStreamingStatus)
  {
    this.tfStreamingStatus = tfStreamingStatus;
  }

  public ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> getGuiUpdateQueue()
  {
    return guiUpdateQueue;
  }

  /**
   * The queue is also pushed into every existing control, so controls built before a queue was
   * known start posting to it.
   */
  public void setGuiUpdateQueue(ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> guiUpdateQueue)
  {
    this.guiUpdateQueue = guiUpdateQueue;
    for(cmdGUIBase c: controlList)
    {
      c.setGuiUpdateQueue(this.guiUpdateQueue);
    }
  }

  /**
   * Polls every 100 ms, at most 20 times (the post-decrement lets exactly 20 passes through, about
   * two seconds), until a stream source is set and reports isValid; an interrupt is printed and
   * polling continues. It then returns view 0 of that source, or null if none became valid in
   * time; the calling thread sleeps throughout.
   */
  public StreamSourceView createDataView()
  {
    StreamSourceView retVal = null;
    int timeout = 20;
    boolean proceed = false;
    while( (proceed==false) && (timeout-- > 0) )
    {
      try { Thread.sleep(100);   } catch (InterruptedException e) 
      {e.printStackTrace(); }
      
      if(getStreamSource() != null)
      {
        proceed = getStreamSource().isValid();
      }
    }
    
    if( (getStreamSource() != null) && (getStreamSource().isValid()))
    {
      
      retVal = getStreamSource().createView(0);
    }
    
    return retVal;
  }

  public StreamSource getStreamSource()
  {
    return streamSource;
  }

  public void setStreamSource(StreamSource streamSource)
  {
    this.streamSource = streamSource;
  }
  
  public String getConnectedDevice()
  {
    return getConnectedDeviceProperty().get();
  }

  private boolean nullDevice = true;
  private boolean validDevice = false;
  /**
   * An empty string only sets the null-device flag; the user string, raw string and validity keep
   * their earlier values. The property is set last so its listeners already see the decoded
   * fields.
   */
  public void setConnectedDevice(String connectedDevice)
  {
    if(!connectedDevice.isEmpty())
    {
      decodeDeviceString(connectedDevice);
      setNullDevice(false);
    } else
    {
      setNullDevice(true);
    }
    getConnectedDeviceProperty().set(connectedDevice);
  }

  /**
   * A valid string has exactly two parts around "::" and the user string is the second, so "a::b"
   * gives "b"; "a::b::c" has three parts and "a::" splits to one because trailing empties are
   * dropped, and both are marked invalid.
   */
  private void decodeDeviceString(String connectedDevice)
  {
    setRawDeviceString(connectedDevice);
    String[] sa = connectedDevice.split("::");
    if(sa.length==2)
    {
      setUserDeviceString(sa[1]);
      setValidDevice(true);
    } else
    {
      setUserDeviceString("Bad Device String Format");
      setValidDevice(false);
    }
  }
  
  /**
   * Applies the same two-part test as decodeDeviceString without changing any field.
   */
  public boolean isValidDeviceString(String deviceString)
  {
    String[] sa = deviceString.split("::");
    if(sa.length==2)
    {
      return true;
    } else
    {
      return false;
    }
  }
  
  public StringProperty getConnectedDeviceProperty()
  {
    return connectedDeviceProperty;
  }

  public void setConnectedDeviceProperty(StringProperty connectedDeviceProperty)
  {
    this.connectedDeviceProperty = connectedDeviceProperty;
  }
  
  private String userDeviceString;
  public String getUserDeviceString()
  {
    return userDeviceString;
  }

  private void setUserDeviceString(String userDeviceString)
  {
    this.userDeviceString = userDeviceString;
  }

  private String rawDeviceString;
  public String getRawDeviceString()
  {
    return rawDeviceString;
  }

  private void setRawDeviceString(String rawDeviceString)
  {
    this.rawDeviceString = rawDeviceString;
  }

  public boolean isNullDevice()
  {
    return nullDevice;
  }

  private void setNullDevice(boolean nullDevice)
  {
    this.nullDevice = nullDevice;
  }

  public boolean isValidDevice()
  {
    return validDevice;
  }

  private void setValidDevice(boolean validDevice)
  {
    this.validDevice = validDevice;
  }

  public String getRecordingPath()
  {
    return recordingPath;
  }

  public void setRecordingPath(String recordingPath)
  {
    this.recordingPath = recordingPath;
  }

  public String getRecordingName()
  {
    return recordingName;
  }

  public void setRecordingName(String recordingName)
  {
    this.recordingName = recordingName;
  }

  public boolean isExternalStreamStart()
  {
    return externalStreamStart;
  }

  public void setExternalStreamStart(boolean externalStreamStart)
  {
    this.externalStreamStart = externalStreamStart;
  }
  
}
