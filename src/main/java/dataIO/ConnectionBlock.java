package dataIO;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one data source's details, its path and whether it is connected.
 */
public class ConnectionBlock
{
  //details of the source. Resource, address, etc.
  List <String> details = new ArrayList<>();
  
  boolean connected = false;
  
  //the data source path - rest::http://etc.
  String path; 

}
