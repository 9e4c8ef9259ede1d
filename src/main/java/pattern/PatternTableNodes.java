/*
 * Gathers the pattern editor's controls in one object shared by PatternDisplay and PatternFileIO,
 * including each channel's own controls.
 */
package pattern;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;

/**
 * The controls of the pattern editor.
 */
public class PatternTableNodes {
	public Button btnLoadPattern;
	public Button btnSavePattern;
	public Button btnRunPattern;
	public Button btnStopNow;
	public Button btnStopAtCycleEnd;
	/**
	 * May be null; PatternDisplay then draws one cycle.
	 */
	public CheckBox chkshowRepeats;
	public ChoiceBox<String> cbRepeatMode;
	public ChoiceBox<String> cbTriggerMode;
	public ChoiceBox<String> cbTriggerType;
	public Spinner<Integer> spRepeatCount;
	public PatternTableChannelNodes v12Nodes = new PatternTableChannelNodes();
	public PatternTableChannelNodes v5Nodes = new PatternTableChannelNodes();
}
