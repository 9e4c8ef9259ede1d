package application;

import IO.QISIOServer;

public class TreeDeviceEntry extends TreeBaseEntry
{
  // we want enough info for:
  //   display name, open state, text state
  //   thread to stream incoming data
  //   socket to access device
  //   stream stop/start
  
  public String device;
  public String alias = "";
  public String toolTipText;
  public boolean isOpen;
  public boolean isText;
  public boolean isSubRoot = false;
  public QISIOServer qisIO;
  
  
  public int devicePort;
  public boolean hasStream = false;
  public boolean isStreaming;
  
  private static final String portField = "Port:";
  private static final String streamField = "Stream:Yes";
  /**
   * The device string is used as given, without field parsing. devicePort stays 0 and hasStream
   * stays false.
   */
  public TreeDeviceEntry(String device)
  {
    this.device = device;
    alias = this.device;
    toolTipText = device;
    isOpen = false;
    isText = false;
  }
  
  public TreeDeviceEntry(String device, String deviceUser, boolean dummy)
  {
    // device may carry extra space separated fields after the address, e.g. "Port:<n>" and "Stream:Yes"
    
    int pos = device.indexOf(" ");
    
    // no extra fields present
    if( pos == -1 )
    {
      this.device = device;
    } else
    {
      // The address is the text before the first space. For example, "host Port:1234 Stream:Yes"
      // gives device "host", devicePort 1234 and hasStream true.
      this.device = device.substring(0, pos);
      pos = device.indexOf(portField);
      if( pos!=-1 )
      {
        pos = pos +  portField.length();
        int end = device.indexOf(" ", pos);
        if( end == -1 )
        {
          // Integer.valueOf throws NumberFormatException if the port text is not an integer. When
          // there is no Port field, devicePort stays 0.
          devicePort = Integer.valueOf(device.substring(pos));
        } else
        {
          devicePort = Integer.valueOf(device.substring(pos, end));
        }
      }
      
      // Matched anywhere in the string, so only the field's presence counts.
      pos = device.indexOf(streamField);
      if( pos!=-1 )
      {
        hasStream = true;
      }
    }
    alias = deviceUser;
    toolTipText = deviceUser;
    isOpen = false;
    isText = false;
  }
}
