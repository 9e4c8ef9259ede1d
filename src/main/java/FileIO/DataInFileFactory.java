package FileIO;

import sparseData.SparseDataInFile;

/**
 * Builds the reader for a data file from its name: "data000_..." files hold a stream's channels,
 * "data001_..." files a user (sparse) channel.
 */
public class DataInFileFactory {

	static final String sparseDataDirName = "data001";

	/**
	 * The text before the first "_", which is also the data file's subdirectory.
	 */
	public static String inferBaseDir(String fileName) {
		return fileName.substring(0, fileName.indexOf("_"));
	}

	public static DataInFileBase newDataInFile(String baseDir, String fileName) {
		if (inferBaseDir(fileName).equals(sparseDataDirName)) {
			return new SparseDataInFile(baseDir, fileName);
		}
		return new StreamInFile(baseDir, fileName);
	}
}
