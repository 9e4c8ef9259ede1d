/*
 * Describes one measured channel: its names, group, units held in a ScalableUnits, source type,
 * prefix flag and an observable enabled state, and binds the channel to on-screen statistics
 * labels. Records come from field arrays, from the comma string that asString writes, by copy, or
 * from XML unmarshalling followed by postXMLInit. Once a label group and a data source are both
 * set, setViewHandlers attaches listeners that reformat each max, min, mean and rms label whenever
 * its property changes. Each value is scaled by a power of 1000 and paired with a matching unit
 * string. Every rebind first removes the listeners of the previous one.
 */
package Channels;

import ElraVio.SeriesStatistics;

import valvaVel.SeriesStatisticsChannelProperties;
import valvaVel.StatisticsGroupLabels;
import valvaVel.StatisticsValueLabels;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.xml.bind.annotation.XmlRootElement;

import src.com.quarch.utils.ScalableUnits;

@XmlRootElement(name="channel")
public class ChannelInfoRecord {

	public String name="";

	public String shortName="";

	public String group="";

	public int dataPosition;

	/**
	 * postXMLInit passes this to ScalableUnits as its max divisor; no constructor sets it, so it
	 * keeps the default 0 unless filled by unmarshalling or direct assignment.
	 */
	public long maxTValue;

	/**
	 * Starts false; the view listeners watch this property to enable or disable the label
	 * container.
	 */
	private BooleanProperty enabledProperty=new SimpleBooleanProperty(false);
	
	public double maxLowerLimit=500.0;
	
	private ScalableUnits scalableUnits;
	
	/**
	 * Starts non-null, so the first binding block in setViewHandlers needs only labels, unless
	 * setSeriesStatisticsViewData is later passed null.
	 */
	private SeriesStatisticsChannelProperties seriesStatisticsChannelView=new SeriesStatisticsChannelProperties();
	private StatisticsGroupLabels statisticsGroupViewLabels=null;
	// Removes the listeners the last setViewHandlers added, so each call replaces them
	private final java.util.List<Runnable> viewHandlerRemovals=new java.util.ArrayList<Runnable>();
	
	private ChannelSourceType channelSourceType=ChannelSourceType.MAINSTREAM;
	private boolean usePrefixStr=true;
	
	/**
	 * JAXB needs a no-argument constructor here. name copies shortName while both are still empty;
	 * postXMLInit completes the setup once the fields are filled.
	 */
	public ChannelInfoRecord() {
		name=shortName;
		setScalableUnits(new ScalableUnits());
	}
	
	public ChannelInfoRecord(String name, String shortName, String units, String shortUnits, String group, boolean enabled, ChannelSourceType  channelSourceType, boolean usePrefixStr) {
		this.name=name;
		this.shortName=shortName;
		// ScalableUnits must exist before setUsePrefixStr runs, because that setter writes through
		// to it and would throw NullPointerException otherwise.
		setScalableUnits(new ScalableUnits(units));
		this.setChannelSourceType(channelSourceType);
		this.setUsePrefixStr(usePrefixStr);
		this.group=group;
		setEnabled(enabled);
	}
	
	public ChannelInfoRecord(String name, String units, String group, int idIdx, ChannelSourceType  channelSourceType, boolean usePrefixStr) {
		this.name=name;
		this.shortName=name;
		setScalableUnits(new ScalableUnits(units));
		this.setChannelSourceType(channelSourceType);
		this.setUsePrefixStr(usePrefixStr);
		this.group=group;	
		setEnabled(true);
	}
	
	/**
	 * Field layout: [0] group, [1] name, [2] units, [3] prefix flag, [4] max divisor; the max
	 * divisor and prefix flag are read only when nFields is 5, units whenever there are three.
	 */
	public ChannelInfoRecord(String[] fields,int nFields, int idIdx, ChannelSourceType  channelSourceType, boolean usePrefixStr) {
		this.name=fields[1];
		this.shortName=name;
		// With fewer than three fields the units default to the empty string.
		if (nFields!=5) {
			setScalableUnits(new ScalableUnits(nFields > 2 ? fields[2] : ""));
		}
		if (nFields==5) {
			// This is the divisor used when fields[4] is not a valid long. It only reaches
			// ScalableUnits; the maxTValue field is left unchanged.
			long maxTValue=1000000L;
			try {
				maxTValue=Long.parseLong(fields[4]);
			}
			catch (NumberFormatException np) {
			}
			setScalableUnits(new ScalableUnits(fields[2],maxTValue));
			this.setUsePrefixStr(Boolean.parseBoolean(fields[3]));
		}
		
		this.setChannelSourceType(channelSourceType);
		// This later call with the parameter decides the final prefix flag, after any value read
		// from fields[3].
		this.setUsePrefixStr(usePrefixStr);
		
		this.group=fields[0];		
		setEnabled(true);
	}
	
	/**
	 * Builds a new ScalableUnits from the units string, so the two records do not share it. The
	 * series binding and view listeners are not carried over.
	 */
	public ChannelInfoRecord(ChannelInfoRecord cir) {
		name=cir.name;
		shortName=cir.shortName;
		setScalableUnits(new ScalableUnits(cir.getUnits()));
		this.setChannelSourceType(cir.getChannelSourceType());
		this.setUsePrefixStr(cir.isUsePrefixStr());
		
		group=cir.group;
		setEnabled(cir.isEnabled());
	}
	
	
	/**
	 * Expects at least six comma-separated fields in asString's order: name, short name, units,
	 * group, source type, prefix flag. Fewer fields throw ArrayIndexOutOfBoundsException, and an
	 * unknown source type name makes valueOf throw IllegalArgumentException.
	 */
	public ChannelInfoRecord(String str) {
		String[] sa=str.split(",");
		name=sa[0];
		shortName=sa[1];
		setScalableUnits(new ScalableUnits(sa[2]));
		this.setChannelSourceType(ChannelSourceType.valueOf(sa[4]));
		this.setUsePrefixStr(Boolean.valueOf(sa[5]));
		if (isUsePrefixStr()) {
			forceBaseUnits(sa[2]);
		}
		group=sa[3];
		setEnabled(true);
	}
	
	public String asString() {
		
		// A comma inside any field shifts every later field when the string constructor parses it
		// back.
		String retVal=name+","+shortName+","+getScalableUnits().getUnits()+","+group+","+channelSourceType.name()+","+Boolean.toString((usePrefixStr));
		return retVal;
	}
	
	private void setBaseUnits(String units) {
		
		getScalableUnits().setBaseUnits(units);
	}
	
	/**
	 * Run after XML unmarshalling. It feeds the loaded units and maxTValue into ScalableUnits,
	 * falls back to the long name and long units when the short forms are empty, and enables the
	 * channel.
	 */
	public void postXMLInit(int deviceHeaderVersion) {
		
		getScalableUnits().setBaseUnits(getUnits());	
		getScalableUnits().setMaxDivisor(maxTValue);
		
		// here fill in non-persistent items which require post-XML init
		
		if (shortName.equals("")) {
			shortName=name;
		}
		
		if (getShortUnits().equals("")) {
			setShortUnits(getUnits());
		}
		setEnabled(true);		
	}
	
	public ChanelDetails asChanelDetails() { 
		// The identifier is always 0 here.
		ChanelDetails retVal = new ChanelDetails(name, getUnits(), 0);
		return retVal;
	}

	
	/**
	 * Values at or above 1E9 map to 3, from 1E6 to 2, from 1000 to 1, and anything smaller,
	 * including every negative value, to 0. For example, 2.5E6 gives 2.
	 */
	private int getUnitModifier(double scaleFactor) {

		int unitModifier=0;
		if (scaleFactor>=1E12) {
			unitModifier=3;	
		} else if (scaleFactor>=1E09)	{	
			unitModifier=3;					
		} else if (scaleFactor>=1E06) {
			unitModifier=2;														
		} else if (scaleFactor>=1000.0)	{	
			unitModifier=1;					
		}
		return unitModifier;
	}
	
	/**
	 * With prefixes off, the plain units are returned whatever the modifier is.
	 */
	private String getUnitsStringFor(int unitModifier) {
		
		if (usePrefixStr) {
			return getScalableUnits().getUnitsStringFor(unitModifier);
		}
		else {
			return getScalableUnits().getUnits();
		}
	}
	
	public String getUnitsStringFor(final double scaleFactor) {
		
		if (usePrefixStr) {
			return getScalableUnits().getUnitsStringFor(scaleFactor);
		}
		else {
			return getScalableUnits().getUnits();
		}
	}

	public String getUnits() {
		return getScalableUnits().getUnits();
	}

	public void setUnits(String units) {
		getScalableUnits().setUnits(units);
	}
	
	public String getShortUnits() {
		return getScalableUnits().getShortUnits();
	}

	public void setShortUnits(String shortUnits) {
		getScalableUnits().setShortUnits(shortUnits);
	}
	
	public boolean isEnabled() {
		return getEnabledProperty().get();
	}

	public void setEnabled(boolean enabled) {
		getEnabledProperty().set(enabled);
	}
			
	public SeriesStatisticsChannelProperties getSeriesStatisticsView() {
		return seriesStatisticsChannelView;
	}

	public void setSeriesStatisticsViewData(SeriesStatisticsChannelProperties seriesStatisticsChannelView) {
		
		this.seriesStatisticsChannelView = seriesStatisticsChannelView;
		setViewHandlers();
		
	}
	
	public void  setSeriesStatisticsViewLabels(StatisticsGroupLabels statisticsGroupLabels) {		
				
		this.statisticsGroupViewLabels=statisticsGroupLabels;
		setViewHandlers(); 
	}	
	
	/**
	 * The listeners of the previous call are removed first. Either block, or both, then runs once
	 * the labels and the data they show are set.
	 */
	private void setViewHandlers() {
		
		// Detaching the old listeners first stops them from piling up on properties that outlive
		// this binding.
		viewHandlerRemovals.forEach(Runnable::run);
		viewHandlerRemovals.clear();
		// Binds the labels to the view-data properties. If a series is also assigned, the next
		// block binds the same labels a second time, and its initial values are written last.
		if ((statisticsGroupViewLabels!=null)&&(seriesStatisticsChannelView!=null)) {
		// assign handlers to set each StatisticsWidget property in the view	
			addViewListener(getEnabledProperty(), new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					statisticsGroupViewLabels.container.setDisable(!newValue);
				}
			});
			// The listener reacts only to later changes, so the container is synced to the current
			// enabled state here.
			statisticsGroupViewLabels.container.setDisable(!getEnabledProperty().get());
			
			setViewHandler(statisticsGroupViewLabels.max,seriesStatisticsChannelView.maxPropertyView.property);
			setViewHandler(statisticsGroupViewLabels.min,seriesStatisticsChannelView.minPropertyView.property);
			setViewHandler(statisticsGroupViewLabels.mean,seriesStatisticsChannelView.meanPropertyView.property);
			setViewHandler(statisticsGroupViewLabels.rms,seriesStatisticsChannelView.rmsPropertyView.property);
		}
		
		// Binds the labels to the assigned series' statistics properties.
		if ((statisticsGroupViewLabels!=null) && (getSeriesStatistics()!=null)) {
			// assign handlers to automatically set each StatisticsWidget text when corresponding property is updated	
						
			addViewListener(getEnabledProperty(), new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					statisticsGroupViewLabels.container.setDisable(!newValue);
				}
			});
			statisticsGroupViewLabels.container.setDisable(!getEnabledProperty().get());
			
			setViewHandler(statisticsGroupViewLabels.max, getSeriesStatistics().getMaxProperty());
			setViewHandler(statisticsGroupViewLabels.min, getSeriesStatistics().getMinProperty());
			setViewHandler(statisticsGroupViewLabels.mean, getSeriesStatistics().getMeanProperty());
			setViewHandler(statisticsGroupViewLabels.rms, getSeriesStatistics().getRmsProperty());								
		}
		
	}
	
	private void setViewHandler(final StatisticsValueLabels valueLabels, final DoubleProperty property) {
		
		// A missing property leaves its label untouched.
		if (property==null) {
			return;
		}
		
		// Shows the current value at once instead of waiting for the first change.
		doublePropertyView(valueLabels, property.doubleValue());
		
		addViewListener(property, new ChangeListener<Number> () {		
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				doublePropertyView(valueLabels, newValue.doubleValue());
			}
		});		
	}

	private <T> void addViewListener(ObservableValue<T> observable, ChangeListener<? super T> listener) {
		observable.addListener(listener);
		// Records how to undo this registration for the next setViewHandlers call.
		viewHandlerRemovals.add(() -> observable.removeListener(listener));
	}

	private void doublePropertyView(final StatisticsValueLabels valueLabels, double newValue) {
		boolean needUnits;		
		String labelStr=""; 
		String unitsStr="";			

		needUnits=true;
		
		// work out which range newVal lay in
		int unitModifier=getUnitModifier(newValue);
		// For 2.5E6 the modifier is 2, so the scale factor is 1E6 and the value formatted is 2.5.
		double scaleFactor=Math.pow(1000.0, unitModifier);
		
		// get the value to be displayed and as units
		double value=newValue/scaleFactor;
		String labelFormat=valueLabels.format;
		labelStr=String.format(labelFormat,value); 
		
		// update the display - if the label widget has a separate units element this is where the
		//  unit should be - so fill it in and indicate units should not be part of the value string
		//   otherwise leave value string as is and flag that value string should be extended by the units
		//  for display
		
		if (valueLabels.hasUnits) {
			unitsStr=getUnitsStringFor(unitModifier);
			final String displayUnit=unitsStr;
			if (valueLabels.units!=null) {
				// The units label is updated on the JavaFX thread via runLater, while the value
				// label below is set on the calling thread.
				Platform.runLater( () ->  valueLabels.units.setText(displayUnit) );
				// no need to add units to value string - indicate this...
				needUnits=false;
			}
		}
		else {
			needUnits=false;
		}		
		// Units are appended only when the label wants them but has no separate units element.
		if (needUnits) {
			labelStr=labelStr+" "+unitsStr;
		}
		
		final String displayStr=labelStr;	
		valueLabels.value.setText(displayStr);

	}
	
    
	
	
	// runtime reference to the series providing input for display and statistics
    private SeriesStatistics  seriesStatistics=null;
	
	public boolean sparseDataModified=false;
			
	/**
	 * Rebinds the labels so they follow this series' statistics.
	 */
	public void assignSeries(SeriesStatistics  seriesStatistics) {

		setSeriesStatistics(seriesStatistics);
		
		setViewHandlers();
	}
	
	/**
	 * Rebinding without a series drops its listeners; the view-data binding still applies if
	 * labels are set.
	 */
	public void unAssignSeries() {
		setSeriesStatistics(null);		
		setViewHandlers();
	}
	
	public boolean isAssigned() {
	
		if (getSeriesStatistics()!=null) {
			return true;
		}
		else {
			return false;
		}		
	}

	public BooleanProperty getEnabledProperty() {
		return enabledProperty;
	}

	private void setEnabledProperty(BooleanProperty enabledProperty) {
		this.enabledProperty = enabledProperty;
	}

	public ChannelSourceType getChannelSourceType() {
		return channelSourceType;
	}

	public void setChannelSourceType(ChannelSourceType channelSourceType) {
		this.channelSourceType = channelSourceType;
	}

	public boolean isUsePrefixStr() {
		return usePrefixStr;
	}

	/**
	 * Keeps the record's flag and the ScalableUnits flag in step.
	 */
	public void setUsePrefixStr(boolean usePrefixStr) {
		this.usePrefixStr = usePrefixStr;
		getScalableUnits().setUsePrefixStr(usePrefixStr);
	}

	public void forceBaseUnits(String baseUnitsStr) {
		getScalableUnits().forceBaseUnits(baseUnitsStr);		
	}

	public SeriesStatistics getSeriesStatistics() {
		return seriesStatistics;
	}


	private void setSeriesStatistics(SeriesStatistics seriesStatistics) {
		this.seriesStatistics = seriesStatistics;
	}

	public ScalableUnits getScalableUnits() {
		return scalableUnits;
	}

	private void setScalableUnits(ScalableUnits scalableUnits) {
		this.scalableUnits = scalableUnits;
	}
	
	/**
	 * Returns a new object built from the units string only, so changes to it do not affect this
	 * record.
	 */
	public ScalableUnits copyScalableUnits() {
		return new ScalableUnits(scalableUnits.getUnits());
	}
}
