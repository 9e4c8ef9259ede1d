/*
 * The public load and save calls pick a .pat file with a chooser, then pass it to load or save,
 * which work on the table items of both channels. Load parses the whole file into lists before it
 * touches either table.
 */
package pattern;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import properties.AppProperties;

/**
 * Loads and saves the pattern tables as a text file: a "[<channel>]" line per channel, then one
 * line per entry in PatternEntry's file form, e.g. "500mS 1200 TRUE".
 */
public class PatternFileIO {

	private final PatternTableNodes nodes;

	public PatternFileIO(PatternTableNodes nodes) {
		this.nodes = nodes;
	}

	/**
	 * The chooser starts in the last folder used, if it still exists. Picking a file stores its
	 * parent folder, while cancelling returns null and keeps the old folder.
	 */
	private File chooseFile(boolean save) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pattern", "*.pat"));
		File previous = new File(AppProperties.previousUserDirectory);
		if (previous.isDirectory()) {
			fileChooser.setInitialDirectory(previous);
		}
		File file = save ? fileChooser.showSaveDialog(null) : fileChooser.showOpenDialog(null);
		if (file != null) {
			AppProperties.previousUserDirectory = file.getParent();
		}
		return file;
	}

	public boolean loadFromFile() {
		File file = chooseFile(false);
		// A cancelled chooser returns false without reading anything.
		return file != null && load(file);
	}

	public void saveToFile() {
		File file = chooseFile(true);
		if (file != null) {
			save(file);
		}
	}

	boolean save(File file) {
		List<String> lines = new ArrayList<String>();
		// The 12v section is written before the 5v section.
		for (PatternTableChannelNodes channel : new PatternTableChannelNodes[] { nodes.v12Nodes, nodes.v5Nodes }) {
			lines.add("[" + channel.channelID + "]");
			for (PatternEntry pe : channel.tableView.getItems()) {
				lines.add(pe.asFileString());
			}
		}
		try {
			// Replaces any existing file. A write failure is only printed and then reported
			// through the return value.
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces the tables with the file's entries; a file that cannot be read changes nothing.
	 */
	boolean load(File file) {
		List<PatternEntry> v12 = new ArrayList<PatternEntry>();
		List<PatternEntry> v5 = new ArrayList<PatternEntry>();
		// Lines before the first known header are skipped, because no section is selected yet.
		List<PatternEntry> section = null;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.equals("[" + nodes.v12Nodes.channelID + "]")) {
					section = v12;
				} else if (line.equals("[" + nodes.v5Nodes.channelID + "]")) {
					section = v5;
				} else if (!line.isEmpty() && section != null) {
					// A line with fewer than three fields throws, which fails the whole load;
					// fields past the third are ignored.
					String[] fields = line.split("\\s+");
					// The index is the entry's position within its section, counted from 0. E.g.
					// the third line "500mS 1200 TRUE" becomes "2, 500mS, 1200mV, TRUE".
					section.add(new PatternEntry(section.size() + ", " + fields[0] + ", " + fields[1] + "mV, " + fields[2]));
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		// A channel whose header is missing from the file ends up with an empty table. A repeated
		// header adds to the same list.
		nodes.v12Nodes.tableView.getItems().setAll(v12);
		nodes.v5Nodes.tableView.getItems().setAll(v5);
		return true;
	}
}
