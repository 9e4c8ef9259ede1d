/*
 * Tree entry for an archived file or folder, built from a File, from a plain label with no file,
 * or from an ArchiveListEntry whose last path element becomes the alias. getDevice, equals and
 * isParent read the ArchiveListEntry, so they need the third constructor.
 */
package application;

import java.io.File;

class TreeFileEntry extends TreeBaseEntry
{
  private File file;
  public String alias = "";
  public String toolTipText;
  public boolean isOpen;
  public boolean isText;
  public ArchiveListEntry archiveListEntry;
  
  public TreeFileEntry(File f)
  {
    setFile(f);
    alias = getFile().getName();
    toolTipText = getFile().getPath();
    isOpen = false;
    isText = false;
  }
  
  public TreeFileEntry(String trempStr)
  {
    alias = trempStr;
    toolTipText = alias;
    isOpen = false;
    isText = false;
  }
  
  /**
   * toolTipText, isOpen and isText keep their defaults here, so the tooltip stays null.
   */
  public TreeFileEntry(ArchiveListEntry ale)
  {
    archiveListEntry = ale;
    alias = ale.path.getFileName().toString();
    setFile(ale.path.toFile());
    
  }
  
  public String getDevice()
  {
    return archiveListEntry.parent.getFileName().toString();
  }
  
  public String getArchiveName()
  {
    return alias ;
  }
  
  /**
   * Overloads rather than overrides Object.equals and compares final path names only: devA/run1
   * against devB/run1 is false, and two top-level entries with the same name are equal.
   */
  public boolean equals( ArchiveListEntry ale)
  {
    boolean retVal = false;
    if( archiveListEntry == null )
    {
      return false;
    }
    
    if( ale == null )
    {
      return false;
    }
    
    if( archiveListEntry.path.getFileName().equals(ale.path.getFileName()))
    {
      if( (archiveListEntry.parent == null) && (ale.parent == null))
      {
        retVal =  true;
      } else
      {
        if( (archiveListEntry.parent != null) &&  (ale.parent != null) )
        {
          if( archiveListEntry.parent.getFileName().equals(ale.parent.getFileName()) )
          {
            retVal =  true;
          }
        }
      }
    }
    
    return retVal;
   }
  
 

  /**
   * True when this entry's own name equals ale's parent name; ale must have a non-null parent.
   */
  public boolean isParent( ArchiveListEntry ale )
  {
    boolean retVal = false;
    if( archiveListEntry.path.getFileName().equals( ale.parent.getFileName())) 
    { retVal = true;  }
    
    return retVal;
  }

  public File getFile()
  {
    return file;
  }

  public void setFile(File file)
  {
    this.file = file;
  }
}
