package annotations;

/**
 * The class that annotationEdit.fxml is found beside.
 */
public class AnnotationEdit {
}
