/*
 * Declares connect, disconnect and data-query operations whose bodies take no action, so connect
 * returns null on every path whatever source type or address is given.
 */
package dataIO;

import java.util.ArrayList;

public class QDataSource
{
  //***********************************************
  //basic QDataSource
  //begins the connection procedure
  public ConnectionBlock connect(String srcType, String srcAddress)
  {
    // A null srcType is caught by the first test, so toLowerCase is never called on null; the
    // prefix checks ignore case.
    if (srcType == null || srcType.toLowerCase().startsWith("rest::"))
    {}
    else if (srcType.toLowerCase().startsWith("tcp::")) 
    {}

    //not got here yet
    return null;
  }

  public void disconnect()
  {
  }

  public void getColumnNames()
  {
  }
  
  public void getSamplePeriod()
  {
  }

  public void getColumnInfo()
  {
    
  }

  public void getData(ArrayList<double[]> buffer)
  {
  }

}
