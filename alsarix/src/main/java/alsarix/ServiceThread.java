/*
 * Serves one socket connection per thread: run reads the request line and drains the headers, then
 * answerRequest splits off the query, URL-decodes the path and dispatches on it. A /license
 * request goes through license, which reads and updates the seat list of AlsaRix while
 * synchronized on that AlsaRix object. A report request is read from inside the canonical reports
 * folder. A .txt path runs that script under the class-wide screen lock and links its report.
 * Every answer goes through answer as an HTTP/1.0 response with a content length, and the finally
 * block closes the socket.
 */
package alsarix;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;

import veldavik.ScriptLogger;
import veldavik.ScriptRunner;

/**
 * Answers one HTTP GET request of the service, then closes the connection: a script path runs that
 * script, /reports/... serves the reports, and /license hands out floating license seats.
 */
public class ServiceThread extends Thread {
  // The screen is shared, so one script runs at a time.
  private static final Object screenLock=new Object();

  private Socket socket;
  private AlsaRix alsaRix;

  public ServiceThread(Socket socket, AlsaRix alsaRix) {
    this.socket=socket;
    this.alsaRix=alsaRix;
  }

  public void run() {
    try {
      // The request is read as UTF-8 lines; only the first line is parsed.
      BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
      String requestLine=in.readLine();
      // The headers are read, so that closing the connection does not reset it.
      String header=requestLine;
      // Stops at the empty line that ends the headers or at end of stream; a null request line
      // skips the loop at once.
      while (header!=null && header.length()>0)
        header=in.readLine();

      // For example "GET /reports/a.htm HTTP/1.1" splits into three parts; a null request line
      // gives an empty array and so a 400 answer.
      String[] parts=requestLine==null ? new String[0] : requestLine.split(" ");
      OutputStream out=socket.getOutputStream();
      if (parts.length<2 || !"GET".equals(parts[0]))
        answer(out,"400 Bad Request","text/plain","Error: Bad request".getBytes("UTF-8"));
      else
        answerRequest(parts[1],out);
      // Any exception while reading or answering ends the request without an answer; the finally
      // block still closes the socket.
      out.flush();
    } catch (Exception e) {
    } finally {
      try {
        socket.close();
      } catch (Exception e) {
      }
    }
  }

  private void answerRequest(String target, OutputStream out) throws Exception {
    // The query is not decoded here; getParameter decodes each value on its own, so an encoded "&"
    // or "=" inside a value does not split it.
    int queryStart=target.indexOf('?');
    String query=queryStart>=0 ? target.substring(queryStart+1) : "";
    // Only the path part is decoded, e.g. "/my%20script.txt?x=1" gives the path "/my script.txt".
    String path=URLDecoder.decode(queryStart>=0 ? target.substring(0,queryStart) : target,"UTF-8");

    if (path.equals("/license")) {
      answer(out,"200 OK","text/plain",license(getParameter(query,"MachineId")).getBytes("UTF-8"));
    } else if (path.startsWith("/reports/")) {
      // Both paths are canonical, so "/reports/../pom.xml" resolves outside reports and fails the
      // prefix test; the appended separator keeps a sibling folder such as "reportsX" from
      // matching.
      File reports=new File("reports").getCanonicalFile();
      // Dropping the leading slash resolves the file against the working folder.
      File file=new File(path.substring(1)).getCanonicalFile();
      if (file.getPath().startsWith(reports.getPath()+File.separator) && file.isFile())
        answer(out,"200 OK",getContentType(file.getName()),Files.readAllBytes(file.toPath()));
      else
        notFound(out);
    } else if (path.toLowerCase().endsWith(".txt")) {
      String script=path.substring(1);
      boolean passed;
      String report;
      // The lock is held across the run and the report lookup, so concurrent script requests wait
      // for each other; only building the page runs outside it.
      synchronized (screenLock) {
        ScriptLogger scriptLogger=new ScriptLogger();
        passed=new ScriptRunner(scriptLogger).runScript(script);
        report=scriptLogger.getReportFilename();
      }
      // The report filename is relative, e.g. reports/passing.txt_..., so the link leads back into
      // the /reports/ branch.
      String page="<html><body>\n"+(passed ? "Completed: " : "Failed: ")+"<a href=\"/"+report+"\">"+script+"</a>\n</body></html>\n";
      answer(out,"200 OK","text/html",page.getBytes("UTF-8"));
    } else {
      notFound(out);
    }
  }

  /**
   * Returns the license key encrypted for the machine when it holds or gets a seat, else a line
   * beginning "Error:".
   */
  private String license(String machineId) {
    int seats=alsaRix.getUsersFloatingLicense();
    if (machineId==null || machineId.length()==0)
      return "Error: No machine id in the request";
    if (alsaRix.getLicenseKeyString()==null || seats<=0)
      return "Error: No floating license on this server";

    LicenseKey expiration=new LicenseKey();
    expiration.setExpirationDate(alsaRix.getLicenseExpirationDate());
    if (expiration.hasExipred())
      return "Error: The floating license has expired";

    synchronized (alsaRix) {
      FloatingLicense seat=null;
      for (FloatingLicense floatingLicense:alsaRix.getFloatingLicenses())
        if (floatingLicense.getMachineId().equals(machineId))
          seat=floatingLicense;

      // A machine that already holds a seat only refreshes its timestamp and is not counted again;
      // with two seats held by A and B, A asking again succeeds while C is refused.
      if (seat!=null)
        seat.setTimestamp(System.currentTimeMillis());
      else if (alsaRix.getFloatingLicenses().size()>=seats)
        return "Error: All "+seats+" floating licenses are in use";
      else
        alsaRix.getFloatingLicenses().add(new FloatingLicense(machineId,System.currentTimeMillis()));
    }
    // The key is encrypted with the requesting machine id, after the lock is released.
    return Crypto.encrypt(machineId,alsaRix.getLicenseKeyString());
  }

  private static String getParameter(String query, String name) throws Exception {
    // E.g. "a=1&MachineId=abc%20d" gives "abc d"; the first match wins, and a missing name or an
    // empty query gives null, which license turns into an error line.
    for (String parameter:query.split("&"))
      if (parameter.startsWith(name+"="))
        return URLDecoder.decode(parameter.substring(name.length()+1),"UTF-8");
    return null;
  }

  private static String getContentType(String filename) {
    String name=filename.toLowerCase();
    if (name.endsWith(".htm") || name.endsWith(".html"))
      return "text/html";
    if (name.endsWith(".png"))
      return "image/png";
    return "application/octet-stream";
  }

  private static void notFound(OutputStream out) throws Exception {
    answer(out,"404 Not Found","text/plain","Error: Not found".getBytes("UTF-8"));
  }

  private static void answer(OutputStream out, String status, String contentType, byte[] body) throws Exception {
    // One answer per connection with an explicit length; the connection is closed after it.
    String header="HTTP/1.0 "+status+"\r\nContent-Type: "+contentType+"\r\nContent-Length: "+body.length+"\r\n\r\n";
    out.write(header.getBytes("UTF-8"));
    out.write(body);
  }
}
