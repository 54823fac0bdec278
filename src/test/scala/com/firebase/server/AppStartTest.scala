/*
 * Runs the emulator as a separate process through TestServer and checks it from outside.
 * Command-line handling is judged by exit code and output, and SIGTERM shutdown by waiting for its
 * log lines. Static files and malformed requests are checked by their HTTP replies. The shutdown
 * test starts its own server so that the shared one stays up for the rest.
 */
package com.firebase.server

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AppStartTest {
  /**
   * This is a def rather than a val, so each use goes to TestServer.shared instead of a copy held
   * by this class.
   */
  private def server = TestServer.shared

  @Test def startsOnTheGivenPortAndShutsDownGracefullyOnSigterm(): Unit = {
    val own = new TestServer()
    new ProcessBuilder("kill", "-TERM", own.process.pid.toString).start().waitFor() // destroy() would close our end of its output
    own.waitFor("Attempting graceful shutdown.")
    own.waitFor("Graceful shutdown complete.")
  }

  @Test def helpVersionAndBadOptions(): Unit = {
    val (helpExit, help) = TestServer.run("--help")
    assertEquals(0, helpExit)
    assertTrue(help.contains("Usage: database-emulator") && help.contains("--functions_emulator_port"), help)
    assertEquals((0, "firebase-database-emulator v4.7.1\n"), TestServer.run("--version"))
    val (badExit, bad) = TestServer.run("--port", "abc")
    assertEquals(1, badExit)
    assertTrue(bad.contains("Error initializing Firebase"), bad)
    // A functions emulator host given without its port makes startup fail with exit code 1.
    val (loneExit, lone) = TestServer.run("--functions_emulator_host", "localhost")
    assertEquals(1, loneExit)
    assertTrue(lone.contains("Must specify host and port for a functions emulator."), lone)
  }

  @Test def servesFaviconAndCrossDomainPolicy(): Unit = {
    val icon = server.send("GET", "/favicon.ico")
    assertEquals(200, icon.statusCode)
    assertEquals("image/x-icon", icon.headers.firstValue("Content-Type").get)
    val policy = server.send("GET", "/crossdomain.xml")
    assertEquals(200, policy.statusCode)
    assertTrue(policy.body.contains("<cross-domain-policy>"))
  }

  @Test def answersRequestErrors(): Unit = {
    val noJson = server.send("GET", "/anything?ns=mydb")
    assertEquals(400, noJson.statusCode)
    assertTrue(noJson.body.contains("Append .json to your URL to use the REST API."))
    assertEquals(404, server.send("GET", "/a.txt?ns=mydb").statusCode)
    assertEquals(404, server.send("GET", "/other.xml").statusCode)
    assertEquals(403, server.send("GET", "/a.json?ns=Bad_Name!").statusCode)
    // A gzip Content-Encoding on the request body is answered with 415, even though the path and
    // namespace are valid.
    assertEquals(415, server.send("PUT", "/a.json?ns=mydb", "1", Seq("Content-Encoding" -> "gzip")).statusCode)
  }
}
