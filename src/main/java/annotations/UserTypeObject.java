package annotations;

/**
 * A named subtype of annotation or comment with its own colours ("r g b a", null when not set).
 */
public class UserTypeObject {

	private String typeColor = null;
	private String typeTextColor = null;
	private AnnotationTypes baseType = AnnotationTypes.ANNOTATION;

	public String getTypeColor() {
		return typeColor;
	}

	public void setTypeColor(String typeColor) {
		this.typeColor = typeColor;
	}

	public String getTypeTextColor() {
		return typeTextColor;
	}

	public void setTypeTextColor(String typeTextColor) {
		this.typeTextColor = typeTextColor;
	}

	public AnnotationTypes getBaseType() {
		return baseType;
	}

	public void setBaseType(AnnotationTypes baseType) {
		this.baseType = baseType;
	}
}
