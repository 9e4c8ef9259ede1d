package csvUtils;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The Interface to be implemented for use in the CSVUtils library
 */
public interface CSVIOif {

    public String csvGetHeaderLine(String delim);

    public abstract String csvGetNextLine();

    /**
     * Neither default method below calls this; callers decide when to tidy up.
     */
    public abstract void csvTidyUp();

    /**
     * CSVSaveToFile using a BufferedWriter
     *
     * @param out
     *            an existing open BufferedWriter
     * @param delim
     *            the delimiter between fields
     * @throws IOException
     */
    default public void csvSaveToFile(BufferedWriter out, String delim, String lineTerminator) throws IOException {
        // Writing stops at the first empty string, so an implementation signals end of data with
        // "". An empty header writes nothing, and a null line throws NullPointerException.
        String line = this.csvGetHeaderLine(delim);
        String nextLine = "";
        final String endOfLineChars = lineTerminator;
        while (!line.isEmpty()) {
            out.write(line);
            out.write(endOfLineChars); // line terminator
            nextLine = this.csvGetNextLine();
            line = nextLine;
        }

    }

    /**
     * CSVSaveToStringBuilder
     *
     * @param sb
     *            an existing StringBuilder
     * @param delim
     *            the delimiter between fields
     */
    default public void csvSaveToStringBuilder(StringBuilder sb, String delim, String lineTerminator) {
        // delim reaches only csvGetHeaderLine, so the implementation has to keep it for the
        // csvGetNextLine calls that follow.
        String line = this.csvGetHeaderLine(delim);
        String nextLine = "";
        final String endOfLineChars = lineTerminator;

        while (!line.isEmpty()) {
            sb.append(line + endOfLineChars);

            nextLine = this.csvGetNextLine();
            line = nextLine;

        }

    }

}
