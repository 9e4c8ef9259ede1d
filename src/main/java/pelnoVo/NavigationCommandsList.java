/*
 * Holds a replaceable list of navigation commands. isEmpty reads through getList, so after setList
 * it reports on the new list.
 */
package pelnoVo;

import java.util.ArrayList;
import java.util.List;

public class NavigationCommandsList {

    private List<EnumNavigationCommands> list = new ArrayList<>();

    public boolean isEmpty() {
        if (getList().size() == 0) {
            return true;
        }
        return false;
    }

    public List<EnumNavigationCommands> getList() {
        return list;
    }

    public void setList(List<EnumNavigationCommands> list) {
        this.list = list;
    }

}
