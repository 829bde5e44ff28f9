/*
 * Runs the service once for all tests from startService, which writes a small change repository
 * into a temporary folder and points the service at it and at a free port. Each test then reaches
 * the service over HTTP GET through get, or runs scripts locally whose CallRemote steps call back
 * into it. Scripts are written into the same temporary folder by script, and their paths become
 * request paths. The static fields are shared by all tests, so the tests rely on that one running
 * service.
 */
package alsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import veldavik.HttpServiceCaller;
import veldavik.ScriptLogger;
import veldavik.ScriptRunner;

/**
 * Starts the service on a free port, with no license key configured, and calls it as its clients
 * do.
 */
public class AlsaRixTest {

  private static AlsaRix alsaRix;
  private static String server;
  private static File folder;

  /**
   * The returned path is appended to "/" by the tests to form the request path that the service
   * runs.
   */
  private static String script(String name, String text) throws Exception {
    File file=new File(folder,name);
    Files.write(file.toPath(),text.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  /**
   * The not-found tests expect null here for a 404 answer.
   */
  private static String get(String path) {
    return new HttpServiceCaller().executeGetRequest(server+path);
  }

  @BeforeClass
  public static void startService() throws Exception {
    folder=Files.createTempDirectory("scripts").toFile();
    File changes=new File(folder,"change_repository.csv");
    // A header row and three tab-separated rows; a.txt appears twice, at 100 and at 300, which
    // loadsTheChangeRepositoryAtStart relies on.
    Files.write(changes.toPath(),"FilePath\tTimestamp\tChange\r\nscripts/a.txt\t100\t1\r\nscripts/b.txt\t200\t2\r\nscripts/a.txt\t300\t2\r\n".getBytes(StandardCharsets.UTF_8));
    AlsaRix.CHANGE_REPOSITORY_FILE=changes.getPath();
    // Port 0 lets the system pick a free port; the socket is closed again so the service can bind
    // that port.
    ServerSocket freePort=new ServerSocket(0);
    AlsaRix.SERVER_PORT=freePort.getLocalPort();
    freePort.close();
    alsaRix=new AlsaRix();
    server="http://localhost:"+AlsaRix.SERVER_PORT;
  }

  @Test
  public void runsScriptsAndServesTheirReports() throws Exception {
    String passing=script("passing.txt","Log \"remote\"\n");
    String answer=get("/"+passing);
    assertTrue(answer,answer.contains("Completed: <a href=\"/reports/passing.txt_"));
    // Takes the href of the page's single link, e.g. "/reports/passing.txt_...", and requests that
    // report from the service.
    String report=answer.replaceAll("(?s).*<a href=\"([^\"]*)\".*","$1");
    assertTrue(get(report).contains("<b>Log</b> remote"));

    // Verify with an image file that does not exist fails, so the page reports Failed.
    String failing=script("failing.txt","Verify \"no_such_image.png\"\n");
    assertTrue(get("/"+failing).contains("Failed: <a href=\"/reports/failing.txt_"));
  }

  @Test
  public void answersNotFoundOutsideItsRequests() {
    assertNull(get("/reports/no_such_report.htm"));
    // Neither a report path nor a .txt script, so the service answers 404.
    assertNull(get("/index.html"));
    // The canonical path lies outside reports, so the prefix test answers 404 even though the file
    // may exist.
    assertNull(get("/reports/../pom.xml"));
  }

  @Test
  public void refusesLicensesWithoutAFloatingKey() {
    // No license key is configured, so license returns before the seat list is touched, leaving it
    // empty.
    assertEquals("Error: No floating license on this server",get("/license?MachineId=abc"));
    assertEquals(0,alsaRix.getFloatingLicenses().size());
  }

  @Test
  public void loadsTheChangeRepositoryAtStart() {
    List<RepositoryChange> changes=alsaRix.getChangeRepository().getRepositoryChanges();
    // The a.txt change at 100 is replaced by the one at 300, leaving b.txt at 200 then a.txt at
    // 300, both of change type 2; only one of them is returned for the arguments 250 and 2.
    assertEquals(2,changes.size());
    assertEquals("scripts/b.txt",changes.get(0).getFilepath());
    assertEquals(300,changes.get(1).getTimestamp());
    assertEquals(1,alsaRix.getChangeRepository().getRepositoryChanges(250,2).size());
  }

  @Test
  public void callRemoteLinksTheRemoteReport() throws Exception {
    String called=script("called_remotely.txt","Log \"called\"\n");
    // The caller script reaches the first script through the running service.
    String caller=script("caller.txt","CallRemote \""+server+"/"+called+"\"\n");
    ScriptLogger scriptLogger=new ScriptLogger();
    assertTrue(new ScriptRunner(scriptLogger).runScript(caller));
    String report=new String(Files.readAllBytes(new File(scriptLogger.getReportFilename()).toPath()),StandardCharsets.UTF_8);
    // The caller's report links the server address followed by the report path that
    // ScriptRunner.getRemoteReport gives after the call.
    assertTrue(report,report.contains("<a href=\""+server+ScriptRunner.getRemoteReport()+"\"/>"));
    assertTrue(ScriptRunner.getRemoteReport().startsWith("/reports/called_remotely.txt_"));
    // The host of a secure address also ends at the first slash after "//".
    scriptLogger.stepExecutionStatus(caller,"CallRemote \"https://example.test/"+called+"\"",2,true,null);
    // The report file is read again below to find the link of the step logged by hand.
    scriptLogger.scriptCompleted(caller);
    report=new String(Files.readAllBytes(new File(scriptLogger.getReportFilename()).toPath()),StandardCharsets.UTF_8);
    assertTrue(report,report.contains("<a href=\"https://example.test"+ScriptRunner.getRemoteReport()+"\"/>"));
  }
}
