/*
 * Wires the FXML controls once in initialise, then edits one annotation at a time. editAnnotation
 * records the annotation, its type and a copy of its text field, which restoreInitialValues writes
 * back. OK builds a new text field from the controls, registers any unknown user type in the
 * shared AnnotationData, and then writes the type and the text field to the annotation. The
 * user-type list follows the chosen type.
 */
package annotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Edits one annotation: its type, user type, text and additional text. OK applies the values,
 * Cancel and closing the window keep the ones the edit started with.
 */
public class AnnotationEditController {

	@FXML private ChoiceBox<AnnotationTypes> cbType;
	@FXML private ComboBox<String> cbUserType;
	@FXML private TextArea taText;
	@FXML private TextArea taAdditionalText;
	@FXML private Button btnOK;
	@FXML private Button btnCancel;

	private Stage stage;
	private Annotation annotation = null;
	private AnnotationTypes initialType;
	private AnnotationTextField initialTextField;

	public void initialise(Stage stage) {
		this.stage = stage;
		cbType.setItems(FXCollections.observableArrayList(AnnotationTypes.values()));
		// Each type change swaps the user-type list: COMMENT shows the comment list, and any other
		// type shows the annotation list.
		cbType.valueProperty().addListener((obs, oldType, newType) -> setUserTypeItems(newType));
		btnOK.setOnAction(e -> {
			applyValues();
			stage.hide();
		});
		btnCancel.setOnAction(e -> {
			restoreInitialValues();
			stage.hide();
		});
		// Only a close request from the window frame restores here, because stage.hide from the
		// buttons does not fire it, so values applied by OK stay.
		stage.setOnCloseRequest(e -> restoreInitialValues());
	}

	private void setUserTypeItems(AnnotationTypes type) {
		UserTypes userTypes = AnnotationData.getInstance().userTypes;
		// The combo box gets the live UserTypes lists, so types added by applyValues appear
		// without reloading.
		cbUserType.setItems(type == AnnotationTypes.COMMENT ? userTypes.getCommentUserTypes() : userTypes.getAnnotationUserTypes());
	}

	public void editAnnotation(Annotation ano) {
		annotation = ano;
		initialType = ano.getAnnotationType();
		// A copy, so later changes to the annotation's own text field cannot alter the values that
		// restoreInitialValues writes back.
		initialTextField = copyOf(ano.getAnnotationTextField());

		cbType.setValue(initialType);
		cbUserType.setValue(ano.getUserType());
		// Lines are joined with newlines here, and lines() splits them back when OK is pressed.
		taText.setText(String.join("\n", initialTextField.getAnnotationText()));
		taAdditionalText.setText(String.join("\n", initialTextField.getAdditionText()));
	}

	private void applyValues() {
		if (annotation == null) {
			return;
		}
		// Starting from a copy keeps yPosition, while the text, additional text and user type are
		// replaced.
		AnnotationTextField textField = copyOf(annotation.getAnnotationTextField());
		textField.setAnnotationText(lines(taText.getText()));
		textField.setAdditionText(lines(taAdditionalText.getText()));
		String userType = cbUserType.getValue();
		// Blank or whitespace-only input clears the user type, and other input is trimmed, e.g. "
		// Spike " is stored as "Spike".
		textField.setUserType((userType == null || userType.trim().isEmpty()) ? null : userType.trim());
		// A name not yet known is registered with the chosen base type, so it joins the comment or
		// the annotation list to match.
		if (textField.getUserType() != null && AnnotationData.getInstance().userTypes.getSpecificType(textField.getUserType()) == null) {
			UserTypeObject userTypeObject = new UserTypeObject();
			userTypeObject.setBaseType(cbType.getValue());
			AnnotationData.getInstance().userTypes.AddNewUserType(textField.getUserType(), userTypeObject);
		}
		annotation.setAnnotationType(cbType.getValue());
		annotation.setAnnotationTextField(textField);
	}

	public void restoreInitialValues() {
		if (annotation == null) {
			return;
		}
		annotation.setAnnotationType(initialType);
		// Another copy, so restoring leaves the saved values untouched and can be done again.
		annotation.setAnnotationTextField(copyOf(initialTextField));
	}

	/**
	 * Empty text gives an empty list rather than one empty line. String.split drops trailing empty
	 * strings, so "a\nb\n\n" gives ["a", "b"].
	 */
	private static List<String> lines(String text) {
		if (text == null || text.isEmpty()) {
			return new ArrayList<String>();
		}
		return Arrays.asList(text.split("\n"));
	}

	/**
	 * The text setters build new lists, so the copy shares no list with its source.
	 */
	private static AnnotationTextField copyOf(AnnotationTextField src) {
		AnnotationTextField copy = new AnnotationTextField();
		copy.setAnnotationText(src.getAnnotationText());
		copy.setAdditionText(src.getAdditionText());
		copy.setUserType(src.getUserType());
		copy.setyPosition(src.getyPosition());
		return copy;
	}
}
