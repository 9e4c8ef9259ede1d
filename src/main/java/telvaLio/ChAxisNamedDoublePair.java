package telvaLio;

/**
 * A pair of axis values tagged with the name of the axis group they belong to.
 */
public class ChAxisNamedDoublePair {
	public String groupName;
	public double[] dataPair;

	public ChAxisNamedDoublePair(String groupName, double[] dataPair) {
		this.groupName = groupName;
		this.dataPair = dataPair;
	}
}
