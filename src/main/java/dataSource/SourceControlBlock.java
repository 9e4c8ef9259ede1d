package dataSource;

/**
 * Control data of a Source; no members are used yet.
 */
public class SourceControlBlock {
}
