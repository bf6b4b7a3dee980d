/*
 * Checks how route_record matches a day and a time against its span and day list, and how setDays
 * drops day values it cannot use.
 */
package com.cj.timeflt;

import static org.junit.Assert.*;

import org.junit.Test;

public class RouteRecordTest {
  @Test
  public void timeSpanAndDaysBoundSuitability() {
    route_record r = new route_record(8, 30, 17, 15, "/p");
    r.setDays("1,3");
    assertFalse(r.isSuitable(1, 7, 59));
    assertFalse(r.isSuitable(1, 8, 29));
    // Both ends of the span match: 8:30 and 17:15 pass, while one minute outside either end fails.
    assertTrue(r.isSuitable(1, 8, 30));
    assertTrue(r.isSuitable(3, 17, 15));
    assertFalse(r.isSuitable(1, 17, 16));
    assertFalse(r.isSuitable(1, 18, 0));
    assertFalse(r.isSuitable(2, 12, 0));
  }

  @Test
  public void setDaysIgnoresBadDayNumbers() {
    route_record r = new route_record(1, 0, 2, 0, "/p");
    r.setDays("0,8,x");
    assertEquals("01:00-02:00\t/p", r.getString());
    r.setDays("0,2,9");
    assertEquals("01:00-02:00\t2\t/p", r.getString());
  }
}
