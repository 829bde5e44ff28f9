/*
 * Before each test, starts an HTTP server on a free local port, then runs ZenviTix.main against it
 * for one script and checks the XML it writes. The handler takes the script from the request path
 * and answers with a "Completed:" or "Failed:" page that links to a report. A script name
 * containing "fail" therefore gives a failing run.
 */
package zenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the client against a local server that answers as the service does.
 */
public class ZenviTixTest {

    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into host after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String script = exchange.getRequestURI().getPath().substring(1);
            String status = script.contains("fail") ? "Failed: " : "Completed: ";
            String page = "<html><body>\n" + status + "<a href=\"/reports/" + new File(script).getName()
                    + "_2026-12-17_10-00-00.htm\">" + script + "</a>\n</body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = "localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String run(String script) throws Exception {
        // The free name is found before main runs, so the test reads the same result file that
        // main is expected to write. The finally block removes it even when reading fails.
        String resultFile = ZenviTix.findFreeFileName("result.xml");
        try {
            ZenviTix.main(new String[] { host, script });
            return new String(Files.readAllBytes(new File(resultFile).toPath()), StandardCharsets.UTF_8);
        } finally {
            ZenviTix.removeResultFile(resultFile);
        }
    }

    @Test
    public void passingScriptGivesPassingTestcase() throws Exception {
        String xml = run("scripts/pass.txt");
        assertEquals("<testsuite tests=\"1\">\n\n<testcase classname=\"VeldaVik\" name=\"scripts/pass.txt\"/>\n\n</testsuite>\n", xml);
    }

    @Test
    public void failingScriptGivesFailureWithReportUrl() throws Exception {
        String xml = run("scripts/fail.txt");
        assertTrue(xml, xml.contains("<failure type=\"Failed\">http://" + host
                + "/reports/fail.txt_2026-12-17_10-00-00.htm</failure>"));
    }

    @Test
    public void unreachableServiceGivesFailure() throws Exception {
        server.stop(0);
        String xml = run("scripts/pass.txt");
        assertTrue(xml, xml.contains("<failure type=\"Failed\">http://" + host + "</failure>"));
    }
}
