/*
 * Turns one annotation (dummyAnno) into observable JavaFX properties for a table row: start and
 * end time strings, summary text, a deleted flag and a text-change counter. Call init,
 * initDefaultStart or initDefaultEnd before any time or summary string is built, because those
 * methods read dummyAnno and the sample period from annotations_2. init ties the cell to an
 * existing annotation and forwards its events. initDefaultStart makes a fixed "Recording Start"
 * annotation, while initDefaultEnd makes a "Recording End" annotation that follows an outside
 * end-record property. Times are record number times sample period, formatted or raw, and
 * unbindProperties detaches the cell from outside properties.
 */
package quataLio;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import dataSource.SourceDataBufferList;

import java.util.Iterator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import src.com.quarch.utils.UnitsFormatRecord;

public class RegionCellData extends CellDataBase {

	/**
	 * JavaFX CSS that left-aligns the cell text.
	 */
	public static final String textStyle = "-fx-alignment: CENTER-LEFT;";

	/**
	 * Keeps the default end annotation at the recording's current end: each change of the watched
	 * end record moves the annotation's start record to the new value.
	 */
	class EndRecNoListener implements ChangeListener<Number> {

		private final Annotation dummyAnno;
		private final IntegerProperty changed;

		public EndRecNoListener(Annotation dummyAnno, IntegerProperty changed) {
			this.dummyAnno = dummyAnno;
			this.changed = changed;
		}

		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			// Move the end marker to the new end record and signal the change
			dummyAnno.setStartRecordNumber(newValue.longValue());
			// Incrementing instead of setting a fixed value means every move fires a change event
			// on changed.
			changed.set(changed.get() + 1);
		}
	}

	/**
	 * Annotation shown by this cell; null until an init method runs, and the null-checking getters
	 * then return "?" placeholders.
	 */
	public Annotation dummyAnno	= null;
	/**
	 * Supplies the sample period for every time conversion, so it must be set before any time
	 * string is requested.
	 */
	public Annotations annotations_2 = null;

	private boolean defaultStart = false;
	private boolean defaultEnd = false;
	/**
	 * Only its changes matter: EndRecNoListener bumps it each time the recording end moves.
	 */
	public IntegerProperty changed = new SimpleIntegerProperty(0);
	private BooleanProperty deletedProperty = new SimpleBooleanProperty(false);
	/**
	 * Starts at -1; after init or initDefaultEnd it is bound to the annotation's start property,
	 * so it can no longer be set directly.
	 */
	private LongProperty startRecordNumberProperty = new SimpleLongProperty(-1);
	/**
	 * -1 stands for an unknown range end; invalidate puts it back to -1.
	 */
	private LongProperty rangeEndRecordNumberProperty = new SimpleLongProperty(-1);
	/**
	 * Counter raised by one for each stored read buffer list, so listeners see every completed
	 * read.
	 */
	private IntegerProperty dataReadCompleteProperty = new SimpleIntegerProperty(0);
	private IntegerProperty textChangedProperty = new SimpleIntegerProperty(0);
	public RecordNumberFormat recordNumberFormat;

	private boolean readRequired = true;
	private SourceDataBufferList readDataBufferList = null;
	public boolean taskTerminate = false;
	private EndRecNoListener endRecNoListener = null;
	/**
	 * Outside end-record property watched by endRecNoListener; only initDefaultEnd sets it, and
	 * unbindProperties removes the listener only when it is non-null.
	 */
	private LongProperty endRecNo;
	private StringProperty observableStartTimeProperty = new SimpleStringProperty();
	private StringProperty observableEndTimeProperty = new SimpleStringProperty();
	private StringProperty observableTextProperty = new SimpleStringProperty();

	public RegionCellData(RecordNumberFormat recordNumberFormat) {
		this.recordNumberFormat = recordNumberFormat;
	}

	/**
	 * Same as the one-argument constructor followed by init.
	 */
	public RegionCellData(RecordNumberFormat recordNumberFormat, Annotations annotations, Annotation anno) {
		this.recordNumberFormat = recordNumberFormat;
		init(annotations, anno);
	}

	public RegionCellData() {
	}

	public RegionCellData(CellDataBase copy) {
		super(copy);
	}

	/**
	 * Copies the annotation's start record, then addHandlers binds the start property to the
	 * annotation and forwards its deleted and text-change events.
	 */
	public void init(Annotations annotations, Annotation anno) {
		this.annotations_2 = annotations;
		this.dummyAnno = anno;
		getStartRecordNumberProperty().set(dummyAnno.getStartRecordNumber());
		addHandlers();
	}

	public void initTaskTerminate() {
		taskTerminate = true;
	}

	/**
	 * Creates a synthetic annotation at the dataset start and adds no handlers, so the start
	 * property keeps the fixed value datasetStartRecNo.
	 */
	public void initDefaultStart(Annotations annotations, long datasetStartRecNo) {
		this.annotations_2 = annotations;
		setDefaultStart(true);
		getStartRecordNumberProperty().set(datasetStartRecNo);
		this.dummyAnno	= new Annotation(AnnotationTypes.ANNOTATION, datasetStartRecNo, -1, "Recording Start");
	}

	/**
	 * Creates a synthetic annotation at endRecNo's current value and keeps it moving with that
	 * property; the start binding then refreshes the start time string after each move.
	 */
	public void initDefaultEnd(Annotations annotations, LongProperty endRecNo) {
		this.annotations_2 = annotations;
		setDefaultEnd(true);
		this.endRecNo = endRecNo;
		this.dummyAnno = new Annotation(AnnotationTypes.ANNOTATION, endRecNo.get(), -1, "Recording End");
		// Created after dummyAnno so the listener moves this cell's own annotation.
		endRecNoListener = new EndRecNoListener(dummyAnno, changed);
		endRecNo.addListener(endRecNoListener);
		addStartRecNoHandler();
	}

	/**
	 * Formats with recordNumberFormat, passing the sample period read from annotations_2.
	 */
	private String getRecNoAsTimeString(long recNo) {
		return recordNumberFormat.format(recNo, annotations_2.getSmaplePeriodUS());
	}

	public String getRecNoAsTimeString() {
		return getRecNoAsTimeString(dummyAnno.getStartRecordNumber());
	}

	/**
	 * Plain product of record number and sample period, e.g. record 1500 with a period of 20 gives
	 * "30000".
	 */
	private String getRecNoAsTimeStringRaw(long recNo) {
		return Long.toString(recNo*annotations_2.getSmaplePeriodUS());
	}

	public String getRecNoAsTimeStringRaw() {
		return getRecNoAsTimeStringRaw(dummyAnno.getStartRecordNumber());
	}

	public String getValueString(){
		return getValueString("\n");
	}

   	public boolean isEndSection	= false;

	/**
	 * Joins the time string and the summary with seperator; with no annotation both parts are "?".
	 */
	public String getValueString(String seperator){
		if (dummyAnno == null) return "?" + seperator + "?";

		return getRecNoAsTimeString() + seperator + getAnnotationSummary();
	}
	public String getStartRecNoAsTimeRaw(){
		if (dummyAnno == null) return "?";

		return getRecNoAsTimeStringRaw();
	}

	/**
	 * A default end row has no range end of its own, so it shows dashes.
	 */
	public String getEndRecNoAsTimeRaw(){
		if (dummyAnno == null) return "?";
		if (isDefaultEnd()) return "-----";

		return getRecNoAsTimeStringRaw(getRangeEndRecordNumber());
	}

	public String getAnnotationSummary() {
		// Stays "?" when there is no annotation or when every text line is empty.
		String retVal = "?";
		if (dummyAnno != null) {
			// First non-empty text line of the annotation
			for (String str : dummyAnno.getText()) {
				if (!str.isEmpty()) {
					retVal = str;
					break;
				}
			}
		}
		return retVal;
	}

	/**
	 * Sort key is the annotation's start record; a cell without an annotation sorts as 0.
	 */
	@Override
	public double getValue() {
		return dummyAnno == null ? 0 : dummyAnno.getStartRecordNumber();
	}

	/**
	 * Orders cells by start record, e.g. a region starting at record 200 sorts before one at 1500.
	 */
	@Override
	public int compareTo(CellDataBase arg0) {
		return Double.compare(getValue(), arg0.getValue());
	}

	public long getRangeStartRecordNumber() { return dummyAnno.getStartRecordNumber(); }
	/**
	 * Has an effect only for the default end cell; for any other cell the call does nothing.
	 */
	public void setRangeStartRecordNumber(long value) {
		if (defaultEnd) {
			observableStartTimeProperty.set(getRecNoAsTimeString(value));
			dummyAnno.setStartRecordNumber(value);
		}
	}

	/**
	 * Registers listeners on dummyAnno so the cell's deleted flag, text counter and summary follow
	 * the annotation.
	 */
	private void addHandlers() {
		addStartRecNoHandler();

		dummyAnno.getDeletedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				getDeletedProperty().set(newValue);
			}
		});

		dummyAnno.getTextChangedProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Copies the counter value, then rebuilds the summary so the displayed text
				// follows edits.
				getTextChangedProperty().set(newValue.intValue());
				observableTextProperty.set(getAnnotationSummary());
			}
		});
	}

	/**
	 * Binding makes the cell's start follow the annotation, and the listener turns each new start
	 * record into a time string.
	 */
	private void addStartRecNoHandler() {
		getStartRecordNumberProperty().bind(dummyAnno.getStartRecordNumberProperty());
		getStartRecordNumberProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				observableStartTimeProperty.set(getRecNoAsTimeString(newValue.longValue()));
			}
		});
	}

	/**
	 * Marks the range end unknown by setting it to -1, which also reformats the end time string
	 * for record -1.
	 */
	public void invalidate() {
		setRangeEndRecordNumber(-1);
	}

	public BooleanProperty getDeletedProperty() {
		return deletedProperty;
	}

	public void setDeletedProperty(BooleanProperty deletedProperty) {
		this.deletedProperty = deletedProperty;
	}
	public LongProperty getStartRecordNumberProperty() {
		return startRecordNumberProperty;
	}
	public void setStartRecordNumberProperty(LongProperty startRecordNumberProperty) {
		this.startRecordNumberProperty = startRecordNumberProperty;
	}

	public IntegerProperty getTextChangedProperty() {
		return textChangedProperty;
	}
	public void setTextChangedProperty(IntegerProperty textChangedProperty) {
		this.textChangedProperty = textChangedProperty;
	}

	public StringProperty getObservableStartTimeProperty() {
		return observableStartTimeProperty;
	}

	public void setObservableStartTimeProperty(StringProperty observableStartTime) {
		this.observableStartTimeProperty = observableStartTime;
	}

	public StringProperty getObservableEndTimeProperty() {
		return observableEndTimeProperty;
	}

	public void setObservableEndTime(StringProperty observableEndTime) {
		this.observableEndTimeProperty = observableEndTime;
	}

	public StringProperty getObservableTextProperty() {
		return observableTextProperty;
	}

	public void setObservableTextProperty(StringProperty observableText) {
		this.observableTextProperty = observableText;
	}

	public boolean isDefaultStart() {
		return defaultStart;
	}

	private void setDefaultStart(boolean isDefaultStart) {
		this.defaultStart = isDefaultStart;
	}

	public boolean isDefaultEnd() {
		return defaultEnd;
	}

	private void setDefaultEnd(boolean isDefaultEnd) {
		this.defaultEnd = isDefaultEnd;
	}

	public boolean isReadRequired() {
		return readRequired;
	}

	public void setReadRequired(boolean readRequired) {
		this.readRequired = readRequired;
	}
	public LongProperty getRangeEndRecordNumberProperty() {
		return rangeEndRecordNumberProperty;
	}

	public void setRangeEndRecordNumberProperty(LongProperty rangeEndRecordNumberProperty) {
		this.rangeEndRecordNumberProperty = rangeEndRecordNumberProperty;
	}
	public long getRangeEndRecordNumber() {
		return getRangeEndRecordNumberProperty().get();
	}
	/**
	 * The end time string is updated before the end property, so listeners on the property already
	 * see the new string.
	 */
	public void setRangeEndRecordNumber(long value) {
		observableEndTimeProperty.set(getRecNoAsTimeString(value));
		getRangeEndRecordNumberProperty().set(value);
	}

	public IntegerProperty getDataReadCompleteProperty() {
		return dataReadCompleteProperty;
	}

	public void setDataReadCompleteProperty(IntegerProperty dataReadCompleteProperty) {
		this.dataReadCompleteProperty = dataReadCompleteProperty;
	}

	/**
	 * Incrementing instead of setting means every completed read fires a change event.
	 */
	public void setDataReadComplete() {
		getDataReadCompleteProperty().set(getDataReadCompleteProperty().get()+1);
	}

	protected SourceDataBufferList getReadDataBufferList() {
		return readDataBufferList;
	}

	/**
	 * Storing a buffer list counts as a completed read and notifies dataReadCompleteProperty
	 * listeners.
	 */
	protected void setReadDataBufferList(SourceDataBufferList readDataBufferList) {
		this.readDataBufferList = readDataBufferList;
		setDataReadComplete();
	}

	/**
	 * Removes the end-record listener, added only by initDefaultEnd, and unbinds the cell's own
	 * properties.
	 */
	public void unbindProperties() {
		if (endRecNo != null) endRecNo.removeListener(endRecNoListener);
		getDataReadCompleteProperty().unbind();
		getDeletedProperty().unbind();
		getRangeEndRecordNumberProperty().unbind();
		getStartRecordNumberProperty().unbind();
		getTextChangedProperty().unbind();
	}

	/**
	 * Record number times sample period as a number rather than a string.
	 */
	public long getRecNoAsTimeLong(long recNo) {
		return recNo*annotations_2.getSmaplePeriodUS();
	}

	/**
	 * A null format record falls back to the unformatted raw string; otherwise the time is widened
	 * to double and formatted.
	 */
	public String getStartRecNoAsTimeRaw(UnitsFormatRecord unitsFormatRecord){
		if (unitsFormatRecord == null) return getStartRecNoAsTimeRaw();
		if (dummyAnno == null) return "?";
		double time = getRecNoAsTimeLong(dummyAnno.getStartRecordNumber());
		return unitsFormatRecord.format(time);
	}

	/**
	 * Same fallback and formatting as the start variant, with dashes for the default end row.
	 */
	public String getEndRecNoAsTimeRaw(UnitsFormatRecord unitsFormatRecord){
		if (unitsFormatRecord == null) return getEndRecNoAsTimeRaw();
		if (dummyAnno == null) return "?";
		if (isDefaultEnd()) return "-----";
		double time = getRecNoAsTimeLong(getRangeEndRecordNumber());
		return unitsFormatRecord.format(time);
	}

}
