/*
 * The two base kinds that an annotation or user type can have.
 */
package annotations;

public enum AnnotationTypes {
	ANNOTATION,
	COMMENT
}
