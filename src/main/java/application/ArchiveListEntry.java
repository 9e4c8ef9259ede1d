package application;

import java.nio.file.Path;

/**
 * A folder of the recording archive; parent is null for a top-level folder.
 */
public class ArchiveListEntry {
	public Path parent;
	public Path path;

	public ArchiveListEntry(Path parent, Path path) {
		this.parent = parent;
		this.path = path;
	}
}
