package pattern;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

/**
 * The controls of one output channel ("12v" or "5v") of the pattern editor.
 */
public class PatternTableChannelNodes {
	public String channelID;
	public Button btnAdd;
	public Button btnDelete;
	public Button btnClear;
	public TableView<PatternEntry> tableView;
	public PatternTableColumns tableColumns;
}
