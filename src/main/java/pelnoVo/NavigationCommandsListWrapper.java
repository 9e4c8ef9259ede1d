package pelnoVo;

/**
 * All access goes through this object's lock. A null list means no pending commands; the list is
 * created on the first addCommand.
 */
public class NavigationCommandsListWrapper {

     private NavigationCommandsList list = null;

     /**
      * @return the list
      */
     public synchronized NavigationCommandsList getList() {
          // The returned list is live, not a copy, so changes made through it bypass this lock.
          return list;
     }

     synchronized public void nullList() {
          this.list = null;
     }

     public synchronized void addCommand(EnumNavigationCommands cmd) {
          if (list == null) {
               list = new NavigationCommandsList();
          }
          list.getList().add(cmd);
     }

     public synchronized boolean isEmpty() {
          if (list == null) {
               return true;
          }
          return list.isEmpty();
     }
     
     
     /**
      * Copies the current list into a new list without reference to the original and sets the original to null.
      * 
      * @return cloned list, or null if there is no list. Note: the wrapper holds no list after cloning.
      */
     public synchronized NavigationCommandsList cloneListAndNull() {
          NavigationCommandsList retVal;
          if (list == null) {
               return null;
          }
          NavigationCommandsList newList = new NavigationCommandsList();
          for (EnumNavigationCommands edc : list.getList()) {
               newList.getList().add(edc);
          }
          // Dropping the list hands each command out only once; the next addCommand starts a fresh
          // list.
          list = null;
          retVal = newList;
          return retVal;
     }

}
