package com.meldelix.core.util;

import java.util.Iterator;

public class StringUtils {

  /**
   * @return true for null, empty or whitespace-only string, otherwise false
   */
  public static boolean isEmpty(String text) {
    // Whitespace-only text counts as empty because it is trimmed first.
    return (text == null || text.trim().length() == 0);
  }

  /**
   * Join the elements with the provided delimiter
   * (join(",", ["One","Two","Three"]) --> "One,Two,Three")
   */
  public static String join(CharSequence delimiter, Iterable tokens) {
    // A null iterable gives null, while an empty one gives "".
    if (tokens == null) {
      return null;
    }

    final StringBuilder sb = new StringBuilder();
    Iterator<?> it = tokens.iterator();
    if (it.hasNext()) {
      // The delimiter is appended only between elements, never after the last; a null element is
      // written as "null".
      while (true) {
        sb.append(it.next());
        if (!it.hasNext()) {
          break;
        }
        sb.append(delimiter);
      }
    }
    return sb.toString();
  }
}
