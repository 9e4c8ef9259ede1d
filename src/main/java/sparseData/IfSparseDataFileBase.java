package sparseData;

import java.io.File;
import java.util.Arrays;

public interface IfSparseDataFileBase {

	/**
	 * The .hdr files of a folder sorted by name; empty when the folder is missing.
	 */
	static File[] scanHeaderFiles(File directory) {
		File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".hdr"));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}
}
