/*
 * Pattern commands of a source; each takes strings and replies with a string, or an array for
 * dump.
 */
package dataSource;

/**
 * The pattern commands of a source.
 */
public interface cmdPatternIf {
	String cmdPatternAdd(String name, String pattern);
	String cmdPatternDelete(String name, String index);
	String cmdPatternClear(String name);
	String[] cmdPatternDump(String name);
	String cmdRunPattern(String option);
	String cmdGetRunPattern();
}
