/*
 * Collects the directories under an archive root, two levels deep, into an observable list that
 * JavaFX views can bind to. doScan clears the list, then for each top-level directory adds an
 * entry with a null parent and at once calls scanSubDirs, which appends that directory's own
 * subdirectories with the top-level path as parent, so each child lands right after its parent.
 * Plain files are skipped, and an IOException prints a stack trace and keeps whatever was already
 * added.
 */
package application;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import properties.AppProperties;

import src.com.quarch.utils.DebugUtil;

public class ArchiveList 
{
  public final ObservableList<ArchiveListEntry> oBaseDirs = FXCollections.observableArrayList();
  String baseDirectory;
  
  
  public ArchiveList(String baseDir)
  {
    baseDirectory = baseDir;
  }
  
  public ArchiveList()
  {
    AppProperties.getInstance();
    // The root is the configured archive root, the platform file separator and the archive
    // directory name, joined in that order.
    baseDirectory = AppProperties.getArchiveRoot() + AppProperties.fileSeparator +  AppProperties.getInstance().getArchiveDirecory();
  }
  
  
  private void scanSubDirs( ArchiveListEntry ale)
  {
    
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(ale.path)) 
    {
      
      for(Path p: ds )
      {
        if(p.toFile().isDirectory())
        {
          DebugUtil.debugMsgln(p.getFileName().toString());
          ArchiveListEntry subDir = new ArchiveListEntry(ale.path, p);
          oBaseDirs.add(subDir);
        }
      }
      
    } catch (IOException e1) {
      e1.printStackTrace();
    }
  }
  
  
  public void doScan()
  {
    FileSystem fileSystem = FileSystems.getDefault();
    Path startPath = fileSystem.getPath(baseDirectory);    
    // Cleared first so a repeated scan replaces the list instead of appending to it.
    oBaseDirs.clear();

    try (DirectoryStream<Path> ds = Files.newDirectoryStream(startPath)) 
    {
      
      for(Path p: ds )
      {
        if(p.toFile().isDirectory())
        {
          DebugUtil.debugMsgln(p.getFileName().toString());
          ArchiveListEntry ale = new ArchiveListEntry(null, p);
          oBaseDirs.add(ale);
          scanSubDirs(ale);
        }
      }
      
    } catch (IOException e1) {
      e1.printStackTrace();
    }  
  }
}
