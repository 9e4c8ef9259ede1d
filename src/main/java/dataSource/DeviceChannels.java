/*
 * Implements ObservableList of ChannelInfoRecord by handing every call to an inner list built in
 * layers: a plain ArrayList, wrapped by FXCollections as an observable list, then wrapped again as
 * a synchronized observable list. Reads, writes and listener registrations all go through the
 * outermost layer, so listeners hear of each change made through this class. makeGNKey builds a
 * string key from a record's group and name.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class DeviceChannels implements ObservableList<ChannelInfoRecord>
{
  /**
   * Backing storage; changing it directly would bypass both wrappers, so no listener would hear of
   * the change and no lock would be taken.
   */
  private List<ChannelInfoRecord> baseList = new ArrayList<ChannelInfoRecord>();
  
  /**
   * Observable view over baseList, used here only to build the synchronized wrapper.
   */
  private ObservableList<ChannelInfoRecord> baseObvList; 
  /**
   * Synchronized wrapper that every method of this class delegates to.
   */
  private ObservableList<ChannelInfoRecord> observableList;
  
  /**
   * Joins group and name with one space, so group "Power" and name "5V" give "Power 5V"; parts
   * that contain spaces can share a key, as ("a b","c") and ("a","b c") both give "a b c".
   */
  public static String makeGNKey(String group, String name)
  {
    return group +" "+name;
  }
 
  /**
   * Builds the same key from the record's group and name fields; the record itself must not be
   * null.
   */
  public static String makeGNKey( ChannelInfoRecord channelInfoRecord)
  {
    return makeGNKey(channelInfoRecord.group, channelInfoRecord.name);
  }
  
  /**
   * The synchronized wrapper must sit over the observable list rather than over baseList, so that
   * changes made under the lock still fire change events.
   */
  public DeviceChannels()
  {
    baseObvList = FXCollections.observableList(baseList);
    observableList = FXCollections.synchronizedObservableList(baseObvList);
  }
  
  @Override
  public boolean add(ChannelInfoRecord e)
  {
    return observableList.add(e);
  }
  @Override
  public void add(int index, ChannelInfoRecord element)
  {
    observableList.add(index, element);
  }
  @Override
  public boolean addAll(Collection<? extends ChannelInfoRecord> c)
  {
    return observableList.addAll(c);
  }
  /**
   * Unlike List.addAll, an index outside 0 to size appends rather than throwing
   * IndexOutOfBoundsException.
   */
  @Override
  public boolean addAll(int index, Collection<? extends ChannelInfoRecord> c)
  {
    //insert at the index when it is in range, otherwise append
    if (index >= 0 && index <= observableList.size())
      return observableList.addAll(index, c);
    // Reached for index -1, or for index 7 when size is 3; index 3 with size 3 also ends up at the
    // end, but through the insert branch.
    return observableList.addAll(c);
  }
  @Override
  public void clear()
  {
    observableList.clear();
  }
  @Override
  public boolean contains(Object o)
  {
    return observableList.contains(o);
  }
  @Override
  public boolean containsAll(Collection<?> c)
  {
    return observableList.containsAll(c);
  }
  @Override
  public ChannelInfoRecord get(int index)
  {
    return observableList.get(index);
  }
  @Override
  public int indexOf(Object o)
  {
    return observableList.indexOf(o);
  }
  @Override
  public boolean isEmpty()
  {
    return observableList.isEmpty();
  }
  @Override
  public Iterator<ChannelInfoRecord> iterator()
  {
    return observableList.iterator();
  }
  @Override
  public int lastIndexOf(Object o)
  {
    return observableList.lastIndexOf(o);
  }
  @Override
  public ListIterator<ChannelInfoRecord> listIterator()
  {
    return observableList.listIterator();
  }
  @Override
  public ListIterator<ChannelInfoRecord> listIterator(int index)
  {
    return observableList.listIterator(index);
  }
  @Override
  public boolean remove(Object o)
  {
    return observableList.remove(o);
  }
  @Override
  public ChannelInfoRecord remove(int index)
  {
    return observableList.remove(index);
  }
  @Override
  public boolean removeAll(Collection<?> c)
  {
    return observableList.removeAll(c);
  }
  @Override
  public boolean retainAll(Collection<?> c)
  {
    return observableList.retainAll(c);
  }
  @Override
  public ChannelInfoRecord set(int index, ChannelInfoRecord element)
  {
    // Returns the record that was at index; listeners see the slot as replaced.
    return observableList.set(index, element);
  }
  @Override
  public int size()
  {
    return observableList.size();
  }
  @Override
  public List<ChannelInfoRecord> subList(int fromIndex, int toIndex)
  {
    return observableList.subList(fromIndex, toIndex);
  }
  @Override
  public Object[] toArray()
  {
    return observableList.toArray();
  }
  @Override
  public <T> T[] toArray(T[] a)
  {
    return observableList.toArray(a);
  }
  /**
   * Invalidation listeners are told only that the list changed; the ListChangeListener overload
   * receives what was added, removed or replaced.
   */
  @Override
  public void addListener(InvalidationListener listener)
  {
    observableList.addListener(listener);
  }
  @Override
  public void removeListener(InvalidationListener listener)
  {
    observableList.removeListener(listener);
  }
  @Override
  public boolean addAll(ChannelInfoRecord... items)
  {
    return observableList.addAll(items);
  }
  @Override
  public void addListener(ListChangeListener<? super ChannelInfoRecord> listener)
  {
    observableList.addListener(listener);
  }
  /**
   * Removes from inclusive up to to exclusive, as with subList(from, to).clear().
   */
  @Override
  public void remove(int from, int to)
  {
    observableList.remove(from, to);
  }
  @Override
  public boolean removeAll(ChannelInfoRecord... items)
  {
    return observableList.removeAll(items);
  }
  @Override
  public void removeListener(ListChangeListener<? super ChannelInfoRecord> listener)
  {
    observableList.removeListener(listener);
  }
  @Override
  public boolean retainAll(ChannelInfoRecord... items)
  {
    return observableList.retainAll(items);
  }
  /**
   * Replaces all records with the given ones in a single call rather than a clear followed by an
   * add.
   */
  @Override
  public boolean setAll(ChannelInfoRecord... items)
  {
    return observableList.setAll(items);
  }
  @Override
  public boolean setAll(Collection<? extends ChannelInfoRecord> c)
  {
    return observableList.setAll(c);
  }
}
