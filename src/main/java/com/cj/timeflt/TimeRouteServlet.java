/*
 * A browser page for managing the shared list of time-window routes at run time. Every GET or POST
 * goes through doGet, which dispatches on the "act" parameter to delete, add or save and then
 * redraws the main page. That page lists the records in a selection box and offers time fields,
 * weekday checkboxes and a destination field; a small script puts the action into a hidden field
 * and submits the form. The servlet uses the same Route context attribute as TimeRouteFilter, so
 * additions and deletions affect filtering immediately but reach the data file only on save.
 * Without the "config" init parameter, every request gets an error page.
 */
package com.cj.timeflt;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class TimeRouteServlet extends HttpServlet implements Time_Const {
  /**
   * Request parameter names; they must match the field names that mainPage writes into the form.
   */
  private static final String ACTION = "act";

  private static final String DESTINATION = "dest";
  private static final String RECORD = "ind";
  private static final String HFROM = "hfrom";
  private static final String HTO = "hto";
  private static final String MFROM = "mfrom";
  private static final String MTO = "mto";

  private static final String ADD = "add";
  private static final String DEL = "del";
  private static final String SAVE = "save";

  private static final String BGCOLOR = "#FFFFF0";

  /**
   * Path from the "config" init parameter; when it is null, every request shows the error page and
   * nothing can be saved.
   */
  private String data_file = null;

 public void init(ServletConfig config) throws ServletException {
   super.init(config);
   ServletContext cxt =config.getServletContext();
   data_file = this.getInitParameter( CONFIG );
   // Creates and loads the Route only if the filter has not already done so.
   if( cxt.getAttribute( TIMEFILTER ) == null ) {
     Route r = new Route();
     cxt.setAttribute(  TIMEFILTER, r );
     if(null != data_file) {
          r.readFile( cxt, data_file );
      }
    }
    System.out.println( "TimeRouteServlet " + CPR + VERSION );
    return;
   }

   public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
      doGet(req, res);
  }
  
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
     String action = req.getParameter( ACTION );
     String url = HttpUtils.getRequestURL( req ).toString();
     int Q = url.indexOf("?");
     // The form posts back to this servlet's own address, without any query string.
     if(Q > 0) url = url.substring(0,Q);
     if(data_file == null) {
           res.setContentType("text/html");
           java.io.PrintWriter out = res.getWriter();
           out.println("<html>");
	   out.println("<head>");
	   out.println(getTitle());
	   out.println("</head>");
	   out.println("<body>");
	   out.println("<p><font face=\"Arial\" size=+2>Could not get an initial parameter "+CONFIG+"</font>");
     	   out.println("<p><p>" + CPR + VERSION);
	   out.println("</body>");
	   out.println("</html>");
           out.flush(); out.close();
      } else {
       // A missing or unknown action just redraws the main page.
       if( action == null) mainPage( url, req, res, null );
       else if( action.equals( DEL ) ) delPage(url, req, res);
       else if( action.equals( ADD ) ) addPage(url, req, res);
       else if( action.equals( SAVE ) ) savePage(url, req, res);
       else mainPage( url, req, res, null );
     } // if/else
  } // doGet

  public String getServletInfo() { return "A Time filtering management " + VERSION; }

  /**
   * Builds the whole page in a buffer and writes it in one go; message, when not null, is shown
   * under the form.
   */
  private void mainPage( String url, HttpServletRequest req, HttpServletResponse res, String message) throws ServletException, java.io.IOException
   {
       route_record r;
       StringBuffer out = new StringBuffer("");
       ServletContext cxt = this.getServletConfig().getServletContext();
       Route route = (Route) cxt.getAttribute( TIMEFILTER );
       int i=0, j;
       out.append("<html>\n");
       out.append("<head>\n");
       out.append(getTitle());
       out.append("</head>\n");
       out.append("<body bgcolor=\"" + BGCOLOR + "\">\n");
       out.append("<script language=\"JavaScript\">\n");
       out.append("function f(n) {\n");
       out.append("document.forms[0]." + ACTION + ".value=n; document.forms[0].submit(); }\n");
       out.append("</script>\n");
       out.append("<center><font face=\"Arial\" size=+2><b>Time-based filtering</b></font></center>\n");
       out.append("<p><b>Data file:</b> <i>" + data_file + "</i>\n");
       out.append("<p><table>\n");
       out.append("<form method=\"post\" action=\"" + escapeHtml(url) +"\">\n");
       out.append("<input type=\"hidden\" name=\"" + ACTION + "\">\n");
       out.append("<tr>");
       out.append("<td align=\"center\"><select size=\"10\" name=\"" + RECORD +"\">\n");
       // The preselected placeholder option makes Delete a no-op when nothing is chosen, because
       // delPage ignores NONE.
       out.append("<option value=\"" + NONE + "\" selected>");
       out.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-------------------- Time filtering info --------------------     </option>\n");
       Enumeration e = route.getRecords();
       while(e.hasMoreElements()) {
          r = (route_record) e.nextElement();
          if(r != null) {
             out.append("<option value=\"");
             out.append( "" + i );
             out.append("\">");
             out.append( escapeHtml( r.getFullString() ) );
             out.append("</option>");
            }
           // i advances even for null entries, so option values keep the same positions that
           // delRoute counts over.
           i++;
       } // while
       out.append("</select></td>\n");
       out.append("<td align=\"left\" valign=\"top\"><input type=\"button\" value=\"Delete\" title=\"Delete selected\" "+
              "onClick=\"javascript:f('" + DEL + "')\">" );
       out.append("<p><input type=\"button\" value=\"Save   \" title=\"Save data\" onClick=\"javascript:f('" +
               SAVE + "')\"></td>");
       out.append( "</tr>\n" );
       out.append( "<tr><td colspan=\"2\">&nbsp;</td></tr>\n" );
       out.append( "<tr><td align=\"center\">" );
       out.append( "<table border=\"0\">\n" );
       out.append( "<tr><td>" );
       // The defaults 00:00 to 24:00 span the whole day.
       out.append( "<i>Time from </i> <input type=\"text\" name=\"" + HFROM + "\" size=\"2\" value=\"00\" maxlength=\"2\"> : " +
	      "<input type=\"text\" name=\"" + MFROM + "\" size=\"2\" value=\"00\" maxlength=\"2\">\n" );
       out.append( "<i>to </i> <input type=\"text\" name=\"" + HTO + "\" size=\"2\" value=\"24\" maxlength=\"2\"> : " +
		  "<input type=\"text\" name=\"" + MTO + "\" size=\"2\" value=\"00\" maxlength=\"2\">\n");
       out.append("</td></tr>\n");
       out.append( "<tr><td nowrap><i>Days </i>" );
       for(j=1; j <=7; j++) {
        // Checkbox names run from M1 (Monday) to M7 (Sunday), the numbering that addPage reads and
        // setDays expects.
        out.append("<input type=\"checkbox\" value=\""+j+"\" name=\"M" + j + "\" checked>");
        out.append(WEEKDAYS[j-1]);
        out.append("&nbsp;");
       }
     out.append("</tr></td>\n");
     out.append( "<tr><td><i>Destination </i>");
     out.append( "<input type=\"text\" size=\"40\" name=\""+DESTINATION+"\">");
     out.append( "</tr></td>\n");
     out.append( "</table>\n" );
     out.append( "</td>\n" );
     out.append( "<td align=\"left\" valign=\"top\"><input type=\"button\" value=\"Add     \" title=\"add new record\" "+
             "onClick=\"javascript:f('" + ADD +"')\">" );
     out.append( "</td></tr>\n" );
     out.append( "</form>\n" );
     out.append( "</table>\n" );
     if(message != null) {
        out.append("<p><i>");
        out.append(message);
        out.append("</i></p>\n");
        } // if
     out.append("<p>&nbsp;<p>&nbsp;" + CPR + VERSION);
     out.append( "</body>\n" );
     out.append( "</html>\n" );
     res.setContentType( "text/html" );
     PrintWriter os = res.getWriter();
     os.println( out.toString() );
     os.flush();
     os.close();
    }

 /**
  * Removes the record at the selected position; a non-numeric or out-of-range index is ignored and
  * the page is just redrawn.
  */
 private void delPage(String url, HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
     ServletContext cxt = this.getServletConfig().getServletContext();
     Route route = (Route) cxt.getAttribute( TIMEFILTER );
     int i = 0;
     String index = req.getParameter( RECORD );
     if(index != null) {
       if(!index.equals( NONE ) ) {
         try {
           i = Integer.parseInt( index );
           route.delRoute(i);
         } catch ( Exception e ) {}
       }
     }
     mainPage( url, req, res, null );
     return;
 }

 private void addPage(String url, HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
     String dest,hour_from,min_from,hour_to,min_to;
     hour_from = req.getParameter( HFROM );
     min_from = req.getParameter( MFROM );
     hour_to = req.getParameter( HTO );
     min_to = req.getParameter( MTO );
     dest = req.getParameter( DESTINATION );
     String message = null;
       // The destination is checked first, and then the time fields; each failure sets a message
       // and adds nothing.
       if(dest==null) message = "Please, type a destination";
       else {
         dest = dest.trim();
         if(dest.length() <= 0) message = "Please, type a destination";
         else  {
          if(validTime(hour_from,min_from,hour_to,min_to)) {
            // create a new record
            ServletContext cxt = this.getServletConfig().getServletContext();
            Route route = (Route) cxt.getAttribute( TIMEFILTER );
            // getInteger cannot return -1 here, because validTime has already parsed every field.
            route_record rec = new route_record( getInteger(hour_from), getInteger(min_from), getInteger(hour_to), getInteger(min_to), dest);
            // collect the checked days; all or none checked leaves the default
            String days = "";
            int N = 0;
            for(int j=1; j <= 7; j++)
               if(req.getParameter("M"+j) != null) {
                   N++;
                   if(days.length() > 0) days+=",";
                   days+=""+j;
               } // if
            // Example: with Mon, Wed and Fri checked, N is 3 and days is "1,3,5"; with all seven
            // checked, the default of every day stays.
            if(N != 7 && N != 0) rec.setDays( days );
            // With no day checked, no record is added and no message is shown.
            if(N > 0) route.addRecord( rec );
          } else message = "Invalid time interval";
       }
    }
     mainPage(url, req, res, message);
     return;
 }

 private void savePage(String url, HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
      String message = null;
      ServletContext cxt = this.getServletConfig().getServletContext();
      Route route = (Route) cxt.getAttribute(TIMEFILTER);
      if(data_file == null) message = "Could not save data";
      else
        if(!route.saveFile( cxt, data_file ) )
             message = "Could not save data";
      mainPage(url, req, res, message);
      return;
  }

 /**
  * Example: "9", "5", "17", "30" passes; "" and "123" fail the length checks. Start and end are
  * not compared, so an end before the start is allowed and isSuitable treats it as crossing
  * midnight.
  */
 private boolean validTime(String h1,String m1,String h2,String m2) {
    if(h1==null || m1==null || h2==null || m2==null) return false;
    if(h1.length() > 2 || m1.length() > 2 || h2.length() > 2 || m2.length() > 2) return false;
    if(h1.length()==0 || m1.length()==0 || h2.length()==0 || m2.length()==0) return false;
    int n1,n2,n3,n4;
    n1=getInteger(h1);
    n2=getInteger(m1);
    n3=getInteger(h2);
    n4=getInteger(m2);
    if(n1 < 0 || n1 > 24) return false;
    if(n3 < 0 || n3 > 24) return false;
    if(n2 < 0 || n2 > 60) return false;
    if(n4 < 0 || n4 > 60) return false;
    return true;
 }

private String getTitle() { return "<title>Time-based filtering</title>"; }

private int getInteger(String s) {
      try {
         return Integer.parseInt( s );
        } catch ( Exception e ) {
          return -1;
        }
  }

// escapes text for inclusion in HTML content and attribute values
private String escapeHtml(String s) {
      // Null passes through unchanged.
      if(s == null) return s;
      StringBuffer buf = new StringBuffer();
      for(int k=0; k < s.length(); k++) {
        char c = s.charAt(k);
        if(c == '<') buf.append("&lt;");
        else if(c == '>') buf.append("&gt;");
        else if(c == '&') buf.append("&amp;");
        else if(c == '"') buf.append("&quot;");
        else if(c == '\'') buf.append("&#39;");
        else buf.append(c);
      }
      return buf.toString();
  }

} // main class servlet
