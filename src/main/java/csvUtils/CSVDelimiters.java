/*
 * Maps each delimiter choice to its separator text; OTHER carries none.
 */
package csvUtils;

public enum CSVDelimiters {
    TAB("\t"), SEMICOLON(";"), COMMA(","), SPACE(" "), OTHER("");

    private final String delim;

    private CSVDelimiters(String delim){
        this.delim = delim;
    }

    public String getString(){
        return this.delim;
    }
}
