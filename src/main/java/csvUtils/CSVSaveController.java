/*
 * Drives the CSV export dialog. mainInit must run first: it ties each radio button to its enum
 * value through user data, wires the buttons and validation listeners, and loads the last saved
 * settings from AppProperties. Two flags gate the OK button: the delimiter state, which is valid
 * unless OTHER is chosen with empty text, and isFileValid. Both the validation and file methods
 * re-derive the button state from them. OK writes the choices back into the shared options and
 * AppProperties and closes the stage; any other way of closing leaves canceled true.
 */
package csvUtils;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;

import org.controlsfx.control.decoration.Decorator;
import org.controlsfx.control.decoration.GraphicDecoration;

import properties.AppProperties;

public class CSVSaveController {

    @FXML
    private ToggleGroup groupDelimiters;
    @FXML
    private ToggleGroup groupLineTerminators;
    @FXML
    private RadioButton rbTab;
    @FXML
    private RadioButton rbSemicolon;
    @FXML
    private RadioButton rbComma;
    @FXML
    private RadioButton rbSpace;
    @FXML
    private RadioButton rbOther;
    @FXML
    private RadioButton rbLTCrLf;
    @FXML
    private RadioButton rbLTCr;
    @FXML
    private TextField tfOtherDemimiter;
    @FXML
    private TextField tfFileSpecifier;
    @FXML
    private Button btnSelectFile;
    @FXML
    private Button btnOK;
    @FXML
    private Button btnCancel;

    private CSVSave csvSaveWindow;

    File selectedFile = null;
    CSVOptions csvOptions;
    /**
     * Set only by the file checks; setOtherDemimiterValid reads it to decide whether a valid
     * delimiter may enable OK.
     */
    public boolean isFileValid = false;

    public void mainInit(CSVSave csvSave, CSVOptions csvOptions) {
        this.csvSaveWindow = csvSave;
        this.csvOptions = csvOptions;

        // Set the button actions
        this.btnOK.setOnAction((event) -> this.okPressed());
        this.btnCancel.setOnAction((event) -> this.cancelPressed());
        this.btnSelectFile.setOnAction((event) -> this.selectFile());

        // Set the radio value associations
        this.rbTab.setUserData(CSVDelimiters.TAB);
        this.rbSemicolon.setUserData(CSVDelimiters.SEMICOLON);
        this.rbComma.setUserData(CSVDelimiters.COMMA);
        this.rbSpace.setUserData(CSVDelimiters.SPACE);
        this.rbOther.setUserData(CSVDelimiters.OTHER);
        
        this.rbLTCrLf.setUserData(CSVLineTerminators.CrLf);
        this.rbLTCr.setUserData(CSVLineTerminators.Lf);

        // Use a listener to highlight the "other" option tf if needed
        this.rbOther.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                CSVSaveController.this.validateOtherDelimiter();
            }
        });

        // Use a listener to enable the OK button if needed
        this.tfOtherDemimiter.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent k) {
                CSVSaveController.this.validateOtherDelimiter();
            }
        });
        // Runs before the saved settings are applied so the OK button and decoration start in a
        // defined state.
        this.validateOtherDelimiter();

        this.applyOptions();
        
        // If CrLf or LF not selected, select CrLf
        if(!this.rbLTCr.isSelected() && !this.rbLTCrLf.isSelected()) {
            this.rbLTCrLf.setSelected(true);
        }
    }

    private void applyOptions() {

        // Delimiter and terminator come from the stored settings, but the custom delimiter text
        // comes from the options passed in.
        this.csvOptions.delimiter = AppProperties.getInstance().getCsvOptions().delimiter;
        this.csvOptions.lineTerminator = AppProperties.getInstance().getCsvOptions().lineTerminator;
        for (Toggle tb : this.groupDelimiters.getToggles()) {
            // If no button's value equals the stored delimiter, the loop selects nothing and the
            // group keeps its FXML default.
            if (((CSVDelimiters) tb.getUserData()).equals(this.csvOptions.delimiter)) {
                tb.setSelected(true);
                break;
            }
        }
        for (Toggle tb : this.groupLineTerminators.getToggles()) {
            if (((CSVLineTerminators) tb.getUserData()).equals(this.csvOptions.lineTerminator)) {
                tb.setSelected(true);
                break;
            }
        }

        this.tfOtherDemimiter.setText(this.csvOptions.otherDelimiter);
        this.validateOtherDelimiter();

        this.selectedFile = AppProperties.getInstance().getCsvOptions().csvFile;
        this.checkFileValidity();

        // Default outcome is canceled; only okPressed clears it, so closing the window by its
        // frame counts as cancel.
        this.csvOptions.canceled = true;
    }

    private void saveOptions() {
        // Requires a selected toggle in each group; the chosen file is also copied straight into
        // the stored settings.
        this.csvOptions.delimiter = (CSVDelimiters) this.groupDelimiters.getSelectedToggle().getUserData();
        this.csvOptions.otherDelimiter = this.tfOtherDemimiter.getText();
        this.csvOptions.csvFile = this.selectedFile;
        AppProperties.getInstance().getCsvOptions().csvFile = this.selectedFile;
        this.csvOptions.lineTerminator = (CSVLineTerminators) this.groupLineTerminators.getSelectedToggle()
                .getUserData();
        AppProperties.getInstance().setCsvOptions(this.csvOptions);
    }

    protected void validateOtherDelimiter() {
        // With OTHER selected, null or empty text is invalid; with any other delimiter the text is
        // ignored and counts as valid.
        if (this.rbOther.isSelected()) {
            this.setOtherDemimiterValid((this.tfOtherDemimiter.getText() != null) && !this.tfOtherDemimiter.getText().isEmpty());
        } else {
            this.setOtherDemimiterValid(true);
        }
    }

    private void setOtherDemimiterValid(boolean isValid) {
        // Existing decorations are cleared first so repeated calls never stack warning icons.
        Decorator.removeAllDecorations(this.tfOtherDemimiter);
        if (!isValid) {
            Decorator.addDecoration(this.tfOtherDemimiter,
                    new GraphicDecoration(this.createImageNode(), Pos.BOTTOM_RIGHT));
            this.btnOK.setDisable(true);
        } else {
            // A valid delimiter enables OK only if a file has also been accepted.
            if(!this.isFileValid) {
                this.btnOK.setDisable(true);
            } else {
                this.btnOK.setDisable(false);                
            }

        }
    }

    /**
     * A fresh node is built on each call because one node can sit in only one place in the scene
     * graph.
     */
    private Node createImageNode() {
        // Add an error icon
        Image image = new Image("/application/icons/baseline_warning_black_18dp.png");
        ImageView imageView = new ImageView(image);
        return imageView;
    }

    private void selectFile() {
        Decorator.removeAllDecorations(this.tfFileSpecifier);
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Specify CSV file");
        // Starts in the folder of the previous file when that folder still exists, otherwise in
        // the user's home folder.
        if ((this.selectedFile != null) && this.selectedFile.getParentFile().exists()) {
            fileChooser.setInitialDirectory(this.selectedFile.getParentFile());
        } else {
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        }

        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv"),
                new FileChooser.ExtensionFilter("Text", "*.txt"));

        // Returns null when the user dismisses the chooser, which setFileSpecifierText treats as
        // no valid file.
        this.selectedFile = fileChooser.showSaveDialog(this.csvSaveWindow.stage);
        this.setFileSpecifierText();
    }

    private void setFileSpecifierText() {
        if (this.selectedFile != null) {
            this.tfFileSpecifier.setText(this.selectedFile.getAbsolutePath());
            // The path is stored before OK is pressed, so the next dialog sees it even if this one
            // is canceled.
            AppProperties.getInstance().getCsvOptions().csvFile = this.selectedFile;
            this.isFileValid = true;
            // These two checks re-enable OK only when the delimiter state is also valid; OTHER
            // with empty text leaves the button as it was.
            if(this.rbOther.isSelected() && (this.tfOtherDemimiter.getText() != null) && !this.tfOtherDemimiter.getText().isEmpty()) {
                this.setOtherDemimiterValid(true);
            }
            if(!this.rbOther.isSelected()) {
                this.setOtherDemimiterValid(true);
            }
        } else {
            // Do not allow the enter if no valid file specified
            Decorator.addDecoration(this.tfFileSpecifier,
                    new GraphicDecoration(this.createImageNode(), Pos.BOTTOM_RIGHT));
            this.isFileValid = false;
            this.btnOK.setDisable(true);
        }
    }

    private void checkFileValidity() {

        // A stored file that does not exist fails too: choosing a new file and then canceling
        // stores a path with nothing written, so the next dialog marks it invalid and asks again.
        if ((AppProperties.getInstance().getCsvOptions().csvFile == null)
                || (AppProperties.getInstance().getCsvOptions().csvFile.toString() == "")
                || (!AppProperties.getInstance().getCsvOptions().csvFile.exists())) {
            final String csvFileDirStr = System.getProperty("user.home");
            // The home folder is shown as a hint only; selectedFile is nulled so nothing is taken
            // from the text field.
            this.tfFileSpecifier.setText(csvFileDirStr + "\\");
            this.isFileValid = false;
            Decorator.addDecoration(this.tfFileSpecifier,
                    new GraphicDecoration(this.createImageNode(), Pos.BOTTOM_RIGHT));
            this.selectedFile = null;
            this.btnOK.setDisable(true);
        } else {
            this.csvOptions.csvFile = AppProperties.getInstance().getCsvOptions().csvFile;
            this.selectedFile = this.csvOptions.csvFile;
            this.tfFileSpecifier.setText(this.selectedFile.getPath());
            this.isFileValid = true;
            this.setOtherDemimiterValid(true);
        }

    }

    /**
     * Only the empty custom delimiter case is rejected here; the dialog then simply stays open.
     */
    private void okPressed() {
        boolean allOk = true;

        // if other delimiter highlighted
        if ((((CSVDelimiters) this.groupDelimiters.getSelectedToggle().getUserData()).equals(CSVDelimiters.OTHER))
                && this.tfOtherDemimiter.getText().isEmpty()) {
            allOk = false;
        }

        // TODO: check file is specified
        if (allOk) {
            this.saveOptions();
            this.csvOptions.canceled = false;
            // Closing the stage returns control from showAndWait in CSVSave, where the caller
            // reads the updated options.
            this.csvSaveWindow.stage.close();
        }

    }

    private void cancelPressed() {
        this.csvOptions.canceled = true;
        this.csvSaveWindow.stage.close();
    }

}
