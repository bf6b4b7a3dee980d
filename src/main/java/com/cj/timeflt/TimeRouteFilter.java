/*
 * A servlet filter that, on each request, finds the first route record whose weekdays and time
 * window cover the current server time and sends the request there; otherwise it passes the
 * request down the chain. Destinations starting with "http" in any case get a client redirect, and
 * the others are forwarded inside the web application. The Route lives in a servlet context
 * attribute that is also used by TimeRouteServlet, so edits made through that page affect
 * filtering at once. init, or setFilterConfig if init has not run, creates and loads that Route
 * only when the attribute is still absent.
 */
package com.cj.timeflt;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class TimeRouteFilter implements Filter, Time_Const {
  public  TimeRouteFilter() { super(); return; }
  private FilterConfig filter_config;
  /**
   * Static, so it is shared by all instances; once cleared, setFilterConfig does no further
   * set-up.
   */
  private static boolean no_init=true;
  public void init(FilterConfig fc) throws ServletException {
     filter_config = fc;
     no_init=false;
     initRoute();
     System.out.println( "TimeRoute filter " + CPR + VERSION );
     return;
    }
   public FilterConfig getFilterConfig() {
       return filter_config;
    }

   public void setFilterConfig(FilterConfig fc) {
     if(no_init) {
       no_init=false;
       filter_config = fc;
       initRoute();
       System.out.println( "TimeRoute filter " + CPR + VERSION );
       }
    }

   public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
       Calendar cal;
       Route r;
       int day=0,hr,min;
       String weekday;
       ServletContext cxt = filter_config.getServletContext();
       r = (Route) cxt.getAttribute( TIMEFILTER );
       // Without a Route in the context, every request passes through unfiltered.
       if(r == null) { chain.doFilter(req, res); return; }
       else {
         Enumeration e = r.getRecords();
         // Uses the server's default time zone; Locale.US only makes the weekday abbreviation
         // match WEEKDAYS.
         cal = Calendar.getInstance( Locale.US );
         weekday = new SimpleDateFormat( "EEE", Locale.US ).format(  cal.getTime() );
         hr = cal.get(Calendar.HOUR_OF_DAY);
         min = cal.get(Calendar.MINUTE);
         // day of week: 1 = Monday ... 7 = Sunday
         if( weekday.equals( WEEKDAYS[0] ) ) day = 1;
         else if( weekday.equals( WEEKDAYS[1] ) ) day = 2;
         else if( weekday.equals( WEEKDAYS[2] ) ) day = 3;
         else if( weekday.equals( WEEKDAYS[3] ) ) day = 4;
         else if( weekday.equals( WEEKDAYS[4] ) ) day = 5;
         else if( weekday.equals( WEEKDAYS[5] ) ) day = 6;
         else  day = 7;
         // Example: on a Wednesday at 23:30, day is 3, hr 23 and min 30, which matches a record
         // for "22:00-06:00" that includes day 3.
         route_record rec;
         while( e.hasMoreElements() ) {
           rec = (route_record) e.nextElement();
           if(rec.isSuitable( day, hr, min)) {
             // Assumes an HTTP response; any other type fails on this cast.
             HttpServletResponse http_response = (HttpServletResponse) res;
             if( rec.getRedirect() ) {
               http_response.sendRedirect( http_response.encodeRedirectURL( rec.getDestination() ) );
             } else {
                 RequestDispatcher rd = filter_config.getServletContext().
                                      getRequestDispatcher(http_response.encodeURL(rec.getDestination()));
                 rd.forward(req, res);
               }
             // Returns so that the chain is not invoked after the response has been redirected or
             // forwarded.
             return;
           } // if
         } //while
       }
       chain.doFilter(req, res);
       return;
    }
   public void destroy() {
       // Leaves the Route in the context, where the servlet can still use it.
       filter_config = null;
       return;
     }
   public void initRoute() {
     String data_file;
     ServletContext cxt = filter_config.getServletContext();
     data_file = filter_config.getInitParameter( CONFIG );
     // Only the first of this filter and the servlet to initialize creates and loads the Route, so
     // the data file is read once.
     if( cxt.getAttribute( TIMEFILTER ) == null ) {
        Route r = new Route();
        cxt.setAttribute( TIMEFILTER,  r );
        if(null != data_file) {
          r.readFile( cxt, data_file );
        }
      }
   }
}
