/*
 * Holds one chart annotation: its kind, its start and end record, a deleted flag and its text,
 * which lives in an AnnotationTextField. The type, start record and deleted flag are JavaFX
 * properties that views can listen to, while the end record is a plain long. With
 * XmlAccessType.NONE, only the members marked @XmlElement go to XML: the type, the start and end
 * records, the text field and textOffset. The deleted flag and the edit counter are not written.
 * Replacing the text field bumps the edit counter that listeners watch.
 */
package annotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An annotation or comment at a record; an end record of -1 marks a single point.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Annotation {

	private ObjectProperty<AnnotationTypes> annotationType = new SimpleObjectProperty<AnnotationTypes>(AnnotationTypes.ANNOTATION);
	private LongProperty startRecordNumber = new SimpleLongProperty(0);
	/**
	 * A plain long, not a property, so changing it notifies no listener; -1 stays until a caller
	 * sets an end.
	 */
	private long endRecordNumber = -1;
	private BooleanProperty deleted = new SimpleBooleanProperty(false);
	private IntegerProperty textChanged = new SimpleIntegerProperty(0);
	private AnnotationTextField annotationTextField = new AnnotationTextField();
	/**
	 * Pixels from the top of the chart, used while no yPosition is set.
	 */
	@XmlElement
	public double textOffset = 0;

	/**
	 * JAXB needs this no-argument constructor to create an instance before it fills the marked
	 * members from XML.
	 */
	public Annotation() {
	}

	public Annotation(AnnotationTypes type, long startRec, long endRec, List<String> text) {
		// The new field is stored first and its text is set afterwards, so the text lands in the
		// field this annotation keeps.
		this(type, startRec, endRec, new AnnotationTextField());
		annotationTextField.setAnnotationText(text);
	}

	public Annotation(AnnotationTypes type, long startRec, long endRec, String text) {
		this(type, startRec, endRec, Arrays.asList(text));
	}

	public Annotation(AnnotationTypes type, long startRec, long endRec, AnnotationTextField textField) {
		annotationType.set(type);
		startRecordNumber.set(startRec);
		endRecordNumber = endRec;
		annotationTextField = textField;
	}

	@XmlElement
	public AnnotationTypes getAnnotationType() {
		return annotationType.get();
	}

	public void setAnnotationType(AnnotationTypes type) {
		annotationType.set(type);
	}

	public ObjectProperty<AnnotationTypes> getAnnotationTypeProperty() {
		return annotationType;
	}

	@XmlElement
	public long getStartRecordNumber() {
		return startRecordNumber.get();
	}

	public void setStartRecordNumber(long recNo) {
		startRecordNumber.set(recNo);
	}

	public LongProperty getStartRecordNumberProperty() {
		return startRecordNumber;
	}

	@XmlElement
	public long getEndRecordNumber() {
		return endRecordNumber;
	}

	public void setEndRecordNumber(long recNo) {
		endRecordNumber = recNo;
	}

	public boolean isDeleted() {
		return deleted.get();
	}

	public void setDeleted(boolean deleted) {
		this.deleted.set(deleted);
	}

	public BooleanProperty getDeletedProperty() {
		return deleted;
	}

	/**
	 * Counts text edits, so listeners can refresh what they show of the text.
	 */
	public IntegerProperty getTextChangedProperty() {
		return textChanged;
	}

	@XmlElement(name = "textField")
	public AnnotationTextField getAnnotationTextField() {
		return annotationTextField;
	}

	public void setAnnotationTextField(AnnotationTextField annotationTextField) {
		this.annotationTextField = annotationTextField;
		// Only this setter advances the counter; the constructors and edits made inside the field
		// leave it unchanged.
		textChanged.set(textChanged.get() + 1);
	}

	/**
	 * The lines to show: the text, then the additional text.
	 */
	public List<String> getText() {
		// A new list, so adding to the result leaves the text field's own lists as they are.
		List<String> lines = new ArrayList<String>(annotationTextField.getAnnotationText());
		lines.addAll(annotationTextField.getAdditionText());
		return lines;
	}

	public String getUserType() {
		return annotationTextField.getUserType();
	}

	public Double getyPosition() {
		return annotationTextField.getyPosition();
	}

	public void setyPosition(Double yPosition) {
		annotationTextField.setyPosition(yPosition);
	}

	public boolean isStartInRange(long min, long max) {
		// Both bounds are inclusive and only the start is tested: a start of 100 with min 100 and
		// max 200 gives true, whatever the end record is.
		return getStartRecordNumber() >= min && getStartRecordNumber() <= max;
	}
}
