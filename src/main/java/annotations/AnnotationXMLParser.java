/*
 * Holds the fields of a <properties> snippet, filled by JAXB through its public getter and setter
 * pairs. Every value is kept as a string, so the caller has to parse the colours and the y
 * position.
 */
package annotations;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The <properties> snippet that telnet $annotate and $comment can give.
 */
@XmlRootElement(name = "properties")
public class AnnotationXMLParser {

	private String text;
	private String additionalText;
	private String userType;
	private String textColor;
	private String annotationColor;
	/**
	 * Any element missing from the snippet leaves its field null.
	 */
	private String yPos;

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	public String getAdditionalText() { return additionalText; }
	public void setAdditionalText(String additionalText) { this.additionalText = additionalText; }

	public String getUserType() { return userType; }
	public void setUserType(String userType) { this.userType = userType; }

	public String getTextColor() { return textColor; }
	public void setTextColor(String textColor) { this.textColor = textColor; }

	public String getAnnotationColor() { return annotationColor; }
	public void setAnnotationColor(String annotationColor) { this.annotationColor = annotationColor; }

	public String getyPos() { return yPos; }
	public void setyPos(String yPos) { this.yPos = yPos; }
}
