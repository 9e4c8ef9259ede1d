/*
 * Capability flags for a stream; both constructors leave every flag at its default of false.
 */
package dataSource;

public class StreamCapabilities 
{
	boolean canRun;
	boolean canStop;
	boolean canRecord;
	boolean canPause;
	boolean canPanForward;
	boolean canPanBackward;
	
    public StreamCapabilities(LiveSource liveSource) 
    {
    	
    }

    public StreamCapabilities(FileSource fileSource) 
    {
    }

}
