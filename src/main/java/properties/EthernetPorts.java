/*
 * Holds four port numbers; each stays -1 until a caller assigns it.
 */
package properties;

public class EthernetPorts {
	public int telnet = -1;
	public int rest = -1;
	public int tcp = -1;
	public int scan = -1;
}
