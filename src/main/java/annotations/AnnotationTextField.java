package annotations;

import java.util.ArrayList;
import java.util.List;

/**
 * The text of an annotation: its lines, additional lines, user type and vertical position (a
 * fraction of the chart height from the bottom; null when not set).
 */
public class AnnotationTextField {

	private List<String> annotationText = new ArrayList<String>();
	private List<String> additionText = new ArrayList<String>();
	private String userType = null;
	private Double yPosition = null;

	public List<String> getAnnotationText() {
		return annotationText;
	}

	public void setAnnotationText(List<String> annotationText) {
		this.annotationText = new ArrayList<String>(annotationText);
	}

	public List<String> getAdditionText() {
		return additionText;
	}

	public void setAdditionText(List<String> additionText) {
		this.additionText = new ArrayList<String>(additionText);
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public Double getyPosition() {
		return yPosition;
	}

	public void setyPosition(Double yPosition) {
		this.yPosition = yPosition;
	}
}
