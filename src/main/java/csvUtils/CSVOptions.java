/*
 * Holds the CSV export settings that the save dialog edits: delimiter, custom delimiter, file,
 * line terminator, and a cancel flag kept out of XML binding.
 */
package csvUtils;

import java.io.File;

import javax.xml.bind.annotation.XmlTransient;

public class CSVOptions {

    public CSVDelimiters delimiter = CSVDelimiters.COMMA;
    public String otherDelimiter;
    public File csvFile;
    public CSVLineTerminators lineTerminator = CSVLineTerminators.CrLf;

    @XmlTransient
    public boolean canceled = false;

    public String getDelimiter() {
        // OTHER's own text is empty, so the typed delimiter is returned instead.
        if(this.delimiter.equals(CSVDelimiters.OTHER)){
            return this.otherDelimiter;
        } else {
            return this.delimiter.getString();
        }
    }

    public String getLineTerminator() {
        return this.lineTerminator.getString();
    }

}
