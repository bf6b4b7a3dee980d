/*
 * Copies src/main/webapp to a temporary directory, writes the test's records to its
 * WEB-INF/timeroute.txt, and serves it from an embedded Jetty on a loopback port. Tests then send
 * real HTTP requests without following redirects, checking the filter (redirect, forward, or
 * pass-on) and the manager page at /timeroute (list, add, delete, save). today() turns the current
 * day into the data file's numbering, so records can be made active or inactive now. The @After
 * method stops the server after each test.
 */
package com.cj.timeflt;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Scanner;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

// Runs a copy of src/main/webapp, wired by its own web.xml, in an embedded Jetty.
public class TimeRouteWebTest {
  private Server server;
  private File data;

  // today as the data file counts it: 1 = Monday ... 7 = Sunday
  private static int today() {
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday): Sunday gives (1+5)%7+1 = 7, Monday gives
    // (2+5)%7+1 = 1, and Saturday gives 12%7+1 = 6.
    return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
  }

  /**
   * Lists every day except today, e.g. "1,2,4,5,6,7" when today is 3, so a record with these days
   * is not active today.
   */
  private static String otherDays() {
    StringBuffer buf = new StringBuffer();
    for(int j=1; j <= 7; j++)
      if(j != today()) buf.append(buf.length() > 0 ? "," : "").append(j);
    return buf.toString();
  }

  private void start(String records) throws Exception {
    Path src = Paths.get("src/main/webapp");
    Path root = Files.createTempDirectory("timeroute");
    // Files.walk visits each directory before its contents, so every target directory exists
    // before files are copied into it. The first path is src itself, which maps to root.
    try (Stream<Path> s = Files.walk(src)) {
      for(Path p : (Iterable<Path>) s::iterator) {
        Path to = root.resolve(src.relativize(p).toString());
        if(Files.isDirectory(p)) Files.createDirectories(to);
        else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // Written after the copy, so the test's records replace any data file that was copied with the
    // webapp.
    data = root.resolve("WEB-INF/timeroute.txt").toFile();
    Files.write(data.toPath(), records.getBytes(StandardCharsets.UTF_8));
    // Port 0 lets the system pick a free port; open() reads the real one back from the first
    // connector.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext cxt = new WebAppContext(root.toString(), "/");
    // Mapped here rather than through web.xml, so this instance gets no config init parameter;
    // managerWithoutConfigShowsError relies on this.
    cxt.addServlet(TimeRouteServlet.class, "/bare");
    server.setHandler(cxt);
    server.start();
  }

  @After
  public void stop() throws Exception {
    if(server != null) server.stop();
  }

  private HttpURLConnection open(String path) throws Exception {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    // Without this, the client would follow a 302, and assertRedirect could not see the status or
    // the Location header.
    c.setInstanceFollowRedirects(false);
    return c;
  }

  private String get(String path) throws Exception {
    HttpURLConnection c = open(path);
    assertEquals(200, c.getResponseCode());
    try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
      // The \A delimiter makes next() return the whole body as one token.
      return in.useDelimiter("\\A").next();
    }
  }

  private void assertRedirect(String page, String to) throws Exception {
    HttpURLConnection c = open(page);
    assertEquals(302, c.getResponseCode());
    assertEquals(to, c.getHeaderField("Location"));
  }

  @Test
  public void filterRedirectsToHttpDestination() throws Exception {
    // A 00:00-24:00 span limited to today's number makes the record active whenever the test runs.
    start("00:00-24:00\t" + today() + "\thttp://example.invalid/away\n");
    assertRedirect("/index.html", "http://example.invalid/away");
  }

  @Test
  public void filterForwardsToLocalPath() throws Exception {
    // A record with no day field still matches. A path starting with / is served inside the app,
    // so the manager page comes back with status 200 instead of a redirect.
    start("00:00-24:00\t/timeroute\n");
    assertTrue(get("/index.html").contains("<title>Time-based filtering</title>"));
  }

  @Test
  public void filterPassesOnWithNoActiveRecord() throws Exception {
    start("00:00-24:00\t" + otherDays() + "\thttp://example.invalid/away\n");
    assertTrue(get("/index.html").contains("The site's page."));
  }

  @Test
  public void filterFindsTodayUnderNonEnglishLocale() throws Exception {
    start("00:00-24:00\t" + today() + "\thttp://example.invalid/away\n");
    Locale old = Locale.getDefault();
    // DAY_OF_WEEK numbers do not depend on locale, so today() still matches the filter's idea of
    // today. The finally block restores the locale for other tests.
    Locale.setDefault(Locale.GERMANY);
    try {
      assertRedirect("/index.html", "http://example.invalid/away");
    } finally {
      Locale.setDefault(old);
    }
  }

  @Test
  public void managerListsRecordsOfDataFile() throws Exception {
    // Comment lines, a line with no tab and a line with hour 25 are skipped, so only two records
    // get indices 0 and 1. Day numbers are listed as names.
    start("# comment\n// 01:00-02:00\t/c.html\n08:00-12:30\t1,3\t/a.html\nno tab\n25:00-26:00\t/x.html\n"
        + "13:00-14:00\thttp://h/\n");
    String page = get("/timeroute");
    assertTrue(page.contains("<option value=\"0\">08:00-12:30\tMon,Wed\t/a.html</option>"));
    assertTrue(page.contains("<option value=\"1\">13:00-14:00\thttp://h/</option>"));
    assertFalse(page.contains("<option value=\"2\">"));
    assertTrue(page.contains("WEB-INF/timeroute.txt"));
  }

  @Test
  public void managerAddsRecord() throws Exception {
    start("");
    // Checkbox parameter M<n>=<n> selects day n.
    String add = "/timeroute?act=add&hfrom=00&mfrom=00&hto=24&mto=00&M" + today() + "=" + today();
    assertTrue(get(add + "&dest=http://example.invalid/new").contains("00:00-24:00\t"
        + Time_Const.WEEKDAYS[today() - 1] + "\thttp://example.invalid/new</option>"));
    assertRedirect("/index.html", "http://example.invalid/new");
    // "+" decodes to a space, which counts as no destination. After this rejection and the
    // bad-hour one, only record 0 exists.
    assertTrue(get(add + "&dest=+").contains("Please, type a destination"));
    assertTrue(get(add.replace("hto=24", "hto=25") + "&dest=/a.html").contains("Invalid time interval"));
    assertFalse(get("/timeroute").contains("<option value=\"1\">"));
  }

  @Test
  public void managerDeletesByIndex() throws Exception {
    start("01:00-02:00\t/a.html\n03:00-04:00\t/b.html\n");
    // A non-numeric index leaves both records in place. Deleting index 0 moves the remaining
    // record to index 0.
    String page = get("/timeroute?act=del&ind=none");
    assertTrue(page.contains("/a.html</option>") && page.contains("/b.html</option>"));
    page = get("/timeroute?act=del&ind=0");
    assertFalse(page.contains("/a.html</option>"));
    assertTrue(page.contains("<option value=\"0\">03:00-04:00\t/b.html</option>"));
  }

  @Test
  public void managerSavesInReadableFormat() throws Exception {
    start("# old\n");
    get("/timeroute?act=add&hfrom=8&mfrom=00&hto=09&mto=30&M1=1&M3=3&dest=/a.html");
    assertFalse(get("/timeroute?act=save").contains("Could not save data"));
    String line = "08:00-09:30\t1,3\t/a.html";
    assertEquals(line + System.getProperty("line.separator"),
        new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    // Reading the saved file back with Route gives the same single record.
    Route r = new Route();
    assertTrue(r.readFile(null, data.getAbsolutePath()));
    Enumeration e = r.getRecords();
    assertEquals(line, ((route_record) e.nextElement()).getString());
    assertFalse(e.hasMoreElements());
  }

  @Test
  public void managerWithoutConfigShowsError() throws Exception {
    start("");
    assertTrue(get("/bare").contains("Could not get an initial parameter config"));
  }
}
