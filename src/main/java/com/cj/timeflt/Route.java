/*
 * Holds an ordered list of time-window routing records in memory and moves it to and from a
 * tab-separated text file. readFile clears the list and refills it from lines of the form
 * "hh:mm-hh:mm<TAB>days<TAB>destination", where the days column is optional, and it skips blank,
 * comment and malformed lines. saveFile writes each record with route_record.getString in that
 * same layout. File access in both methods is serialized on one static lock, while addRecord and
 * delRoute change the list without it. Relative file names resolve against the web application's
 * real root path.
 */
package com.cj.timeflt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;

public class Route {
   /**
    * Records in the order they were read or added; TimeRouteFilter acts on the first one that
    * matches, so this order sets priority.
    */
   private Vector time_slots;
   /**
    * Static, so reads and saves through any Route instance are serialized with one another.
    */
   private static Object lock = new Object();
   private String NEWLINE = "\n";

   public Route() {
      time_slots = new Vector();
      // readLine accepts "\n", "\r\n" or "\r", so a file saved with the platform separator reads
      // back.
      NEWLINE = System.getProperty("line.separator");
      return;
   }

  public boolean saveFile(ServletContext context, String file) {
      synchronized(lock) {
          FileOutputStream os = null;
          try {
             String line;
             // Opening truncates the existing file; if a write then fails, the file keeps only
             // what was written and the method returns false.
             os = new FileOutputStream( lookupFile( context, file ) );
             route_record r;
             Enumeration e = getRecords();
             while(e.hasMoreElements()) {
               r = (route_record) e.nextElement();
               line = r.getString() + NEWLINE;
               // getBytes uses the platform default charset, as does readFile's InputStreamReader,
               // so both sides agree on one platform.
               os.write( line.getBytes() );
             }
             os.close();
         } catch (Exception e) { return false; }
         finally { try { if(os != null) os.close(); } catch (Exception e) {} }
      }
      return true;
  }

  public boolean readFile(ServletContext context, String file) {
     route_record r;
     String line, orig_line, time, dest, days;
     int span[];
     int TAB=0;
     synchronized(lock) {
       // Cleared before the file is opened, so a missing or unreadable file leaves the route
       // empty.
       time_slots.clear();
       TAB = "\t".length();
       BufferedReader is = null;
       try {
         is = new BufferedReader( new InputStreamReader( new FileInputStream( lookupFile( context, file) ) ));
         while((orig_line=is.readLine()) != null) {
            line = orig_line.trim();
            if(line.length() <= 0) continue;
            int T = line.indexOf("\t");
            // Lines with no tab separating the time from the rest are dropped silently.
            if(T <= 0 || T >= line.length()-1) continue;
            // lines starting with '#' or '//' are comments
            if( !(line.charAt(0) == '#' || line.startsWith("//") ) ) {
              time = line.substring(0, T ).trim();
              // Example: "08:00-17:30\t1,2,3\t/closed.jsp" gives time "08:00-17:30" and rest
              // "1,2,3\t/closed.jsp", which then splits into days "1,2,3" and dest "/closed.jsp".
              line = line.substring( T+TAB ).trim();
              T = line.indexOf("\t");
              if(T > 0) {
                days = line.substring(0, T).trim();
                dest = line.substring( T+TAB).trim();
              } else {
                 // With no second tab, the whole remainder is the destination and the record keeps
                 // all seven days.
                 days = "";
                 dest = line;
                }
              span = checkTime( time );
              // A malformed time range makes checkTime return null, so the line is skipped.
              if(span != null) {
                 r = new route_record(span[0], span[1],span[2],span[3], dest);
                 if(days.length() > 0 )
                     r.setDays( days );
                 time_slots.addElement( r );
               }
            }
         }
         is.close();
       }
       catch (Exception e) { e.printStackTrace(System.out); return  false; }
       finally { try { if(is != null) is.close(); } catch (Exception e) {} }
     }
     return true;
  }

   /**
    * Appends with lowest priority; there is no validation and no lock.
    */
   public void addRecord(route_record r) {
      time_slots.addElement(r);
      return;
    }

   public Enumeration getRecords() {
      // a copy, so that a record deleted meanwhile breaks no enumeration
      return ((Vector) time_slots.clone()).elements();
   }

   /**
    * idx counts positions in a snapshot; a negative or too-large idx removes nothing.
    * removeElement matches with equals, which route_record does not override, so it removes that
    * exact object.
    */
   public void delRoute(int idx) {
      int i = 0;
      route_record r;
      Enumeration e = getRecords();
      while( e.hasMoreElements() ) {
        r = (route_record) e.nextElement();
        if( i == idx ) {
          time_slots.removeElement( r );
          break;
        }
        i++;
      } // while
      return;
   }

  // parses "hh:mm-hh:mm" into {startHour, startMin, endHour, endMin}, or null if malformed
  private int[] checkTime(String time) {
      int T = time.indexOf("-");
      if(T <= 0) return null;
      // At least two characters must follow the dash. Example: "8:00-17:30" gives t1 "8:00" and t2
      // "17:30", and then {8, 0, 17, 30}.
      if(T >= time.length()-2) return null;
      String t1 = time.substring(0, T);
      String t2 = time.substring(T+1);
      t1 = t1.trim();
      t2 = t2.trim();
      if(t1.length() > 5) return null;
      if(t2.length() > 5) return null;
      int CL = t1.indexOf(":");
      if(CL <= 0 || CL == t1.length()-1) return null;
      String h1 = t1.substring(0, CL);
      String m1 = t1.substring(CL+1);
      int nh1 = getInteger(h1);
      // Bounds are inclusive, so hour 24 and minute 60 are accepted.
      if(nh1 < 0 || nh1 > 24) return null;
      int nm1 = getInteger(m1);
      if(nm1 < 0 || nm1 > 60) return null;
      CL = t2.indexOf(":");
      if(CL <= 0 || CL == t2.length()-1) return null;
      String h2 = t2.substring(0, CL);
      String m2 = t2.substring(CL+1);
      int nh2 = getInteger(h2);
      if(nh2 < 0 || nh2 > 24) return null;
      int nm2 = getInteger(m2);
      if(nm2 < 0 || nm2 > 60) return null;
      int[] ires = new int[4];
      ires[0] = nh1;
      ires[1] = nm1;
      ires[2] = nh2;
      ires[3] = nm2;
      return ires;
    }

  /**
   * Non-numeric input gives -1, which every range check then rejects.
   */
  private int getInteger(String s) {
      try {
         return Integer.parseInt( s );
        } catch ( Exception e ) {
          return -1;
        }
    }

	   private File lookupFile( ServletContext cxt, String file ) {
	     File lf = new File( file );
	     if( lf.isAbsolute() )
		return lf;
	     else {
		// A relative name such as "routes.txt" becomes a file in the web application's root
		// directory.
		String home = cxt.getRealPath( "/" );
		return new File( home, file );
		} // if/else

		} // lookupFile


}
