/*
 * One routing rule: a daily time window, the weekdays it applies to, and a destination. isSuitable
 * decides whether a given weekday and time fall inside the rule. getString serializes the rule
 * with day numbers in the layout Route reads and writes, and getFullString uses weekday names for
 * the management page. The constructor sets the redirect flag once from the destination's prefix.
 */
package com.cj.timeflt;

import java.util.StringTokenizer;

public class route_record implements Time_Const {
   private int startHour,startMin,endHour,endMin;
   /**
    * Index 0 is Monday; every day is enabled until setDays narrows the set.
    */
   private boolean[] days;
   private boolean redirect;
   private String destination;

   public route_record(int startHour,int startMin,int endHour,int endMin, String destination) {
     days = new boolean[7];
     for(int j=0; j < 7; j++) days[j]=true;
      this.startHour = startHour;
      this.endHour = endHour;
      this.startMin = startMin;
      this.endMin = endMin;
      this.destination = destination;
      if( destination.toUpperCase().startsWith("HTTP") ) redirect = true; else redirect = false;
   }

  // day: 1 = Monday ... 7 = Sunday; a span that ends before it starts crosses midnight
  public boolean isSuitable( int day, int hr, int min ) {
      // day must be 1 to 7, or the array index is out of bounds.
      if( !days[day-1] ) return false;
      if(endHour*60+endMin < startHour*60+startMin)
        return hr*60+min >= startHour*60+startMin || hr*60+min <= endHour*60+endMin;
      if(hr < startHour) return false;
      if(hr == startHour) {
        if(min < startMin) return false;
        }
      if(hr > endHour) return false;
      if(hr == endHour) {
       if(min > endMin) return false;
      }
     // Both ends are inclusive: 08:00-17:30 matches 17:30 but not 17:31.
     return true;
    }

  /**
   * Clears all days only on the first valid token, so a list with no valid number keeps the
   * current days. Example: "1,3,x,9" leaves only Monday and Wednesday.
   */
  public void setDays(String dayslist) {
    int DAY;
    boolean first = true;
    StringTokenizer t = new StringTokenizer( dayslist, "," );
    while( t.hasMoreTokens() ) {
      DAY = getDay( t.nextToken() );
      if(DAY >= 0) {
        if(first) {
          first = false;
          for(int i=0; i < 7; i++) days[i]=false;
        }
        days[DAY]=true;
     } // if
   }
 }

  public boolean getRedirect() { return redirect; }

   public String getDestination() { return destination; }
   public int getStartHour() { return startHour; }
   public int getStartMin() { return startMin; }
   public int getEndHour() { return endHour; }
   public int getEndMin() { return endMin; }
   /**
    * Takes a zero-based index, unlike the one-based day in isSuitable.
    */
   public boolean checkDay(int day) { return days[day]; }

   /**
    * Example: 8:00 to 17:30, Monday to Friday, "/closed.jsp" gives
    * "08:00-17:30\t1,2,3,4,5\t/closed.jsp".
    */
   public String getString() {
     StringBuffer buf = new StringBuffer("");
     buf.append( twoDigits(startHour) );
     buf.append(":");
     buf.append( twoDigits(startMin) );
     buf.append("-");
     buf.append( twoDigits(endHour) );
     buf.append(":");
     buf.append( twoDigits(endMin) );
     buf.append("\t");
     String days_list = getDaysList( false );
     if(days_list.length() > 0) {
       buf.append( days_list );
       buf.append("\t");
     }
     buf.append( destination );
     return buf.toString();
   }

  // returns "" when every day is enabled
  private String getDaysList(boolean full) {
    StringBuffer days_list = new StringBuffer("");
    boolean any_false = false;
    for(int j=0; j < 7; j++) {
      if( days[j] ) {
        if(days_list.length() > 0) days_list.append(",");
        if( full ) days_list.append( WEEKDAYS[j] ); else days_list.append( "" + (j+1) );
      } else any_false = true;
     }
     if(!any_false) return "";
     return days_list.toString();
  }

   public String getFullString() {
      StringBuffer buf = new StringBuffer("");
      buf.append( twoDigits(startHour) );
      buf.append(":");
      buf.append( twoDigits(startMin) );
      buf.append("-");
      buf.append( twoDigits(endHour) );
      buf.append(":");
      buf.append( twoDigits(endMin) );
      buf.append("\t");
      String days_list = getDaysList( true );
      if(days_list.length() > 0) {
        buf.append( days_list );
        buf.append("\t");
      }
      buf.append( destination );
      return buf.toString();
   }

   private String twoDigits(int n) {
     String s = "" + n;
     // Pads only single digits, so 5 becomes "05" and 24 stays "24".
     if(s.length() == 1) s = "0" + s;
     return s;
   }

   /**
    * Maps "1" to "7" onto indexes 0 to 6; anything else gives -1, which setDays skips.
    */
   private int getDay(String day) {
     int n;
     try {
      n = Integer.parseInt( day );
      } catch ( Exception e ) { return -1; }
      if(n > 7) return -1;
      if(n <= 0) return -1;
      return n-1;
   }
   
} // main class
