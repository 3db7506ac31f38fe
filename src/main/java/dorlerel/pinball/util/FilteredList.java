package dorlerel.pinball.util;

import java.util.AbstractList;
import java.util.List;

/**
 * A filtered view of another list. Note that the passed filter is not copied,
 * rather it will be checked every time this list's contents are read or written.
 * For efficiency reasons, the filter should be implemented accordingly.
 * 
 * @param <T>
 *    The element type of the filtered list.
 */
public class FilteredList<T> extends AbstractList<T> {
   
   /**
    * Callback class used to determine if an element shall be a part of the 
    * filtered list.
    *
    * @param <T>
    *    The element type of the filtered list. Used for type safety.
    */
   public interface Filter<T> {
      
      /**
       * Returns true if the given element is to be added to a filtered list.
       * 
       * @param object
       *    The object that is tested.
       *    
       * @return
       *    true if the given element is to be added to a filtered list.
       */
      public boolean accept(T object);
      
   }
   
   private final List<T> list;
   
   private final Filter<T> filter;

   /**
    * Constructs a new <code>FilteredList</code>.
    * 
    * @param list
    *    The list that shall be filtered.
    * @param filter
    *    A filter for testing if an element will be included in this list.
    */
   public FilteredList(List<T> list, Filter<T> filter) {
      // The list is kept by reference, so changes to it show up in this view at once.
      this.list = list;
      this.filter = filter;
   }

   @Override
   public T get(int index) {
      // Walks the source list on every call, so indexed access costs linear time; i counts
      // accepted elements seen so far.
      int i = -1;
      for (T object : list) {
         if (filter.accept(object))
            i++;
         if (i == index)
            return object;
      }
      // Reached, for example, when index is at or beyond size().
      throw new ArrayIndexOutOfBoundsException(index);
   }

   @Override
   public int size() {
      // Recounted on each call; the filter runs once per source element.
      int size = 0;
      for (T object : list) {
         if (filter.accept(object))
            size++;
      }
      return size;
   }
   
}
