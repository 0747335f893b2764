package com.wellaza.jbsf.util;

import com.wellaza.jbsf.errors.JbsfErrorDetailsException;
import com.wellaza.jbsf.errors.JbsfException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Parses specs like "1-3;5;10-" into sorted, merged inclusive ranges plus an optional open-ended
 * start. Iteration is ascending.
 */
public class PageRange implements Iterable<Integer> {

  // Sorted, non-overlapping inclusive ranges stored as start/end pairs.
  private int[] pages;
  /**
   * Limit from limitTo(), -1 if none. Open-ended iteration stops below it.
   */
  private int limit = -1;
  /**
   * Start of the "N-" range, or -1. Only the smallest start is kept, since "5-" covers all of
   * "8-".
   */
  private int openStart;
  
  private class PageIterator implements Iterator {
    
    private int position = 0;
    
    /**
     * Kept as long so stepping past Integer.MAX_VALUE in the open range does not wrap.
     */
    private long value = pages.length > 0 ? pages[0] : openStart;
    
    @Override
    public boolean hasNext() {
      // first the real pages
      if(position < pages.length){
        return true;
      }
      // no open page range
      if(openStart == -1){
        return false;
      }
      // open page range and no limit
      if(limit == -1){
        return true;
      }
      // open page range and limit
      return value < limit;
    }
      
    public Integer nextPage(){
      if(!hasNext()){
        throw new NoSuchElementException();
      }
      int current = (int) value;
      // first the real pages
      if(position < pages.length){
        // Steps within the current pair, then jumps to the next pair's start or to the open start.
        if(value < pages[position + 1]){
          value++;
        } else {
          position += 2;
          value = position < pages.length ? pages[position] : openStart;
        }
        return current;
      }
      // no open page range
      if(openStart == -1){
        throw new NoSuchElementException();
      }
      // open page range, within limit if any
      value++;
      return current;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
      return nextPage();
    }
  }

  public PageRange(String spec) {
    List<int[]> parsed = new ArrayList<int[]>();

    openStart = -1;
    // An empty segment, as in "" or "1;;2", reaches parseInt("") and throws NumberFormatException.
    for (String range : spec.split(";")) {
      if (range.endsWith("-")) {
        int start = Integer.parseInt(range.substring(0, range.length() - 1));
        if (openStart == -1 || openStart > start) {
          openStart = start;
        }
        continue;
      }

      // "1-2-3" is rejected. A leading minus such as "-3" yields an empty first part and throws
      // NumberFormatException, not the InvalidInput error.
      if (range.indexOf('-') > -1) {
        String[] parts = range.split("-");
        if (parts.length != 2) {
          throw new JbsfErrorDetailsException(JbsfException.INVALID_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "body", "pages");
        }
        int start = Integer.parseInt(parts[0]);
        int end = Integer.parseInt(parts[1]);
        if (start > end) {
          throw new JbsfErrorDetailsException(JbsfException.INVALID_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "body", "pages");
        }
        parsed.add(new int[] {start, end});
        continue;
      }

      int pageNumber = Integer.parseInt(range);

      parsed.add(new int[] {pageNumber, pageNumber});
    }

    // Sorted by start only; overlapping ends are resolved by the merge below.
    Collections.sort(parsed, new Comparator<int[]>() {
      @Override
      public int compare(int[] a, int[] b) {
        return a[0] < b[0] ? -1 : (a[0] == b[0] ? 0 : 1);
      }
    });

    List<int[]> merged = new ArrayList<int[]>();
    for (int[] span : parsed) {
      int start = span[0];
      int end = span[1];
      // Closed ranges are clipped below the open start so no page is returned twice. With "8-",
      // "5-10" becomes 5-7 and "9" is dropped.
      if (openStart > -1) {
        if (start >= openStart) {
          continue;
        }
        if (end >= openStart) {
          end = openStart - 1;
        }
      }
      int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
      // Adjacent ranges merge as well: 1-3 and 4-6 become 1-6. The long cast avoids overflow when
      // last[1] is Integer.MAX_VALUE.
      if (last != null && (long) start <= (long) last[1] + 1) {
        if (end > last[1]) {
          last[1] = end;
        }
      } else {
        merged.add(new int[] {start, end});
      }
    }

    pages = new int[merged.size() * 2];

    int index = 0;
    for (int[] span : merged) {
      pages[index++] = span[0];
      pages[index++] = span[1];
    }
  }

  // Trim out any pages within range >= limit. A call to limitTo() invalidates
  // all previous calls to iterator() as new iterators are returned against the trimmed
  // underlying pages.
  //
  public void limitTo(int limit) {

    // With pages 1-3;7-9 and limit 8, the result is 1-3;7-7.
    this.limit = limit;
    int smaller = pages.length;
    for (int index = 0; index < pages.length; index += 2) {
      if (pages[index] >= limit) {
        smaller = index;
        break;
      }
      if (pages[index + 1] >= limit) {
        pages[index + 1] = limit - 1;
        smaller = index + 2;
        break;
      }
    }

    // Do not allocate new if not needed.
    //
    if (smaller != pages.length) {
      int[] trimmed = new int[smaller];
      System.arraycopy(pages, 0, trimmed, 0, smaller);
      pages = trimmed;
    }

    // If the open start is beyond the limit, there is no possibility it will match anything so remove it.
    //
    if(openStart > -1){
      // An open start equal to the limit is kept, but hasNext then yields nothing from it.
      if(openStart > limit){
        openStart = -1;
      }
    }
  }

  /*
   * The returned iterator is only valid until the next call to limitTo().
   * 
   */
  @Override
  public Iterator<Integer> iterator() {
    return new PageIterator();
  }

}
