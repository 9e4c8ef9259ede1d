package valvaVel;

import javafx.beans.property.DoubleProperty;

/**
 * Optional statistics properties of a channel; a null property is not shown.
 */
public class SeriesStatisticsChannelProperties {

	public static class PropertyView {
		public DoubleProperty property;
	}

	public PropertyView minPropertyView = new PropertyView();
	public PropertyView maxPropertyView = new PropertyView();
	public PropertyView meanPropertyView = new PropertyView();
	public PropertyView rmsPropertyView = new PropertyView();
}
