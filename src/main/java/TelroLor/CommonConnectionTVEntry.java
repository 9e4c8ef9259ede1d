package TelroLor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import properties.AppProperties;

/**
 * One table row per raw serial number, holding every connection type the device was reported on
 * and the features of each.
 */
public class CommonConnectionTVEntry {

  private String origDeviceString; 
  private String deviceSpecifier;
  private StringProperty serialNo;
  private StringProperty description;
  private StringProperty connection;
  
  //Cell factory comparator
  class ConnectionPriorityComparator implements Comparator<ConnectionOptions> {


    /**
     * Orders options by their index in AppProperties.connectionPriority. An option missing from
     * that list gets -1 and sorts ahead of every listed one.
     */
    @Override
    public int compare(ConnectionOptions o1, ConnectionOptions o2) {
      AppProperties.getInstance();
      int priority0 = AppProperties.connectionPriority.indexOf(o1);
      AppProperties.getInstance();
      int priority1 = AppProperties.connectionPriority.indexOf(o2);
      return (priority0 < priority1 ? -1 : (priority0 == priority1 ? 0 : 1));
    }

  }

  
  private ObservableList<ConnectionOptions> conOptsList = FXCollections.observableArrayList();
  
  class ConnectionFeatures {
    public boolean hasStream = false;
  };
  
  private Map<ConnectionOptions, ConnectionFeatures> conFeatures = new HashMap<ConnectionOptions, ConnectionFeatures>();

  public CommonConnectionTVEntry( String serialNo, String description, String connection ) {
    this.serialNo = new SimpleStringProperty(serialNo);
    this.description = new SimpleStringProperty(description);
    this.connection = new SimpleStringProperty(connection);
  }
  
  /**
   * This class will decode the lump of data that is thrown back to us by the connection manager
   */
  class DecodedDeviceString{

    String deviceSpecifier;
    String connection;
    String sNo;
    String ipAddress;
    String port;
    String NBName;
    String idnName;
    boolean hasStreaming;
    
    /**
     * Splits on single whitespace or colon. "USB::1234-02 Stream yes Name Power Module" gives
     * connection "usb", sNo "1234-02", specifier "usb::1234-02", hasStreaming true and idnName
     * "Power Module". The IP, Port, NBName, Stream and Name keys are optional but are read only in
     * that order.
     */
    public DecodedDeviceString( String deviceString ) {
      
      String parts[] = deviceString.split("\\s|:");
      
      connection = parts[0].toLowerCase();
      // parts[1] is the empty part between the "::" separator
      sNo = parts[2].toUpperCase().replace("?","x");
      deviceSpecifier = connection+"::"+sNo;
      int idx = 3;
      if ( idx < parts.length && parts[idx].equals("IP") ) {
        ipAddress = parts[idx+1];
        idx += 2;
      }
      if ( idx < parts.length && parts[idx].equals("Port") ) {
        port = parts[idx+1];
        idx += 2;
      }
      if ( idx < parts.length && parts[idx].equals("NBName") ) {
        NBName = parts[idx+1];
        idx += 2;
        // Skip the empty parts left by repeated separators
        while(idx < parts.length && parts[idx].isEmpty()) idx++;
      }
      
      // Grab stream as appropriate
      if ( idx < parts.length && parts[idx].equals("Stream") ) {
        hasStreaming = parts[idx+1].toLowerCase().equals("yes");
        idx += 2;
      }
    
      if ( idx < parts.length && parts[idx].equals("Name") ) {
        idnName = parts[idx+1];
        idx += 2;
        
        // The name may contain spaces so join the remaining parts
        while ( idx < parts.length) {
          idnName += " " + parts[idx++]; 
        }
      }
    }
  };
  
  /**
   * Matches on raw serial only, so the same device on two connections counts as equal. The
   * controller calls this from explicit loops.
   */
  public boolean equals(CommonConnectionTVEntry cctve) {
    return cctve.getRawSerialNo().equals(getRawSerialNo());
  }
  
  /**
   * The connection in the string becomes the entry's current one and its first option, with its
   * Stream flag recorded.
   */
  public CommonConnectionTVEntry( String deviceString ) {
    origDeviceString = deviceString;
    
    // Decode the string thrown up from the module screen and split it up
    DecodedDeviceString ddStr = new DecodedDeviceString(deviceString);
  
    deviceSpecifier = ddStr.deviceSpecifier;
    serialNo = new SimpleStringProperty(ddStr.sNo);
    
    description = new SimpleStringProperty(ddStr.idnName);
    connection = new SimpleStringProperty(ddStr.connection);
    ConnectionOptions co = decodeConOption(connection.get());
    // Make a new ConFeature and add to the Map
    if(!conFeatures.containsKey(co)) {
      ConnectionFeatures cf = new ConnectionFeatures();
      cf.hasStream = ddStr.hasStreaming;
      conFeatures.put(co, cf);
    }
    // Finally enter this connection option as the first one in our list of 
    // connection options
    addConOption(connection.get());
  }

  /**
   * Null means the currently selected connection.
   */
  public String getDeviceSpecifier( String connection ) {
    if(connection == null) {
      return getConnection() + "::" + getRawSerialNo();
    } else {
      return connection + "::" + getRawSerialNo();
    }
  }

  private String getRawSerialNo() {
    return serialNo.get();
  }
  
  /**
   * Display form only, for example "1234-02" becomes "QTL1234-02". Matching and specifiers use the
   * raw value.
   */
  public String getSerialNo() {
    String s = serialNo.get();
    
    if (s.toLowerCase().startsWith("qtl") ) {
      return s;
    }
    // Add the QTL prefix where the serial number is missing it
    s = "QTL" + s;
    return s;
  }
  
  public StringProperty getSerialNoProperty() {
    return serialNo;
  }
  
  public void setSerialNo(String serialNo) {
    this.serialNo.set(serialNo);
  }
  
  public String getDescription() {
    return description.get();
  }

  public StringProperty getDescriptionProperty() {
    return description;
  }
  
  public void setDescription( String description ) {
    this.description.set(description);
  }
  
  public String getConnection() {
    return connection.get();
  }

  public StringProperty getConnectionProperty() {
    return connection;
  }
  
  public void setConnection( String connection ) {
    this.connection.set(connection);
  }
  
  /**
   * Gives false for a connection whose features were never recorded.
   */
  public boolean isHasStream() {
    String s = getConnection();
    ConnectionOptions co = decodeConOption(s);
    if(conFeatures.containsKey(co)) {
      return conFeatures.get(co).hasStream;
    }
    return false;
  }
  
  private ConnectionOptions decodeConOption(String code) {
    ConnectionOptions co = ConnectionOptions.getByCode(code);
    return co;
  }
  
  /**
   * The first features recorded for a connection are kept; a later report with a different Stream
   * flag is ignored.
   */
  public void addConOption( CommonConnectionTVEntry cctve ) {
    ConnectionOptions co = decodeConOption(cctve.getConnection());
    // Make a new ConFeature and add to the Map
    if(!conFeatures.containsKey(co)) {
      ConnectionFeatures cf = new ConnectionFeatures();
      cf.hasStream = cctve.isHasStream();
      conFeatures.put(co, cf);
    }
    if(!conOptsList.contains(co)) {  
      // The first option needs no sort or switch, because the connection already names it.
      if(conOptsList.size() == 0) {
        conOptsList.add(co);
      } else {
        conOptsList.add(co);
        sortConOptions(); //Sort the array so the highest priority item goes first
        // Adding a second option resets the current connection to the top-priority one, replacing
        // any earlier choice.
        setConnection(conOptsList.get(0).getText());
      }
    } 
  }
  
  public void addConOption( String con ) {
    
    ConnectionOptions conOp = decodeConOption(con);
    
    //Check to see if the connection option already exists
    if(!conOptsList.contains(conOp)) {  
      if(conOptsList.size() == 0) {
        conOptsList.add(conOp);
      } else {
        conOptsList.add(conOp);
        sortConOptions(); //Sort the array so the highest priority item goes first
        setConnection(conOptsList.get(0).getText());
      }
    } 
  }
    
  /**
   * Returns true when no connections remain, so the caller drops the row. Recorded features are
   * kept and reused if the connection comes back.
   */
  public boolean removeConOption( String code ) {
    conOptsList.remove(ConnectionOptions.getByCode(code));
    if(conOptsList.isEmpty()) {
      return true; //Tell the parent when an entry is completely empty of codes
    } 
    return false;
  }
  
  //Sort the connection options by the configured connection priority
  public void sortConOptions() {
    Collections.sort(conOptsList, new ConnectionPriorityComparator());
  }

  ObservableList<ConnectionOptions> getConOptsList() {
    return conOptsList;
  }

  void setConOptsList(ObservableList<ConnectionOptions> conOptsList) {
    this.conOptsList = conOptsList;
  }
  
}
