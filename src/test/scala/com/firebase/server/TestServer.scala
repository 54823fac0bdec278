/*
 * Starts the server program in a separate JVM on a free local port, and gives tests an HTTP/1.1
 * client for it. Construction launches the process and copies its merged output into a queue on a
 * daemon thread. It then blocks until the startup line appears and the port accepts a connection.
 * After that, send and url address that port; run instead launches a process and waits for it to
 * finish.
 */
package com.firebase.server

import java.io.{BufferedReader, InputStreamReader}
import java.net.{ServerSocket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.{ConcurrentLinkedQueue, TimeUnit}

import scala.collection.JavaConverters._

/**
 * Runs the program as a user does, `App` in its own JVM with the given options, and keeps its output.
 */
class TestServer(extraArgs: String*) {
  val port: Int = TestServer.freePort()
  val output = new ConcurrentLinkedQueue[String]()
  val process: Process = TestServer.launch(Seq("--host", "localhost", "--port", port.toString) ++ extraArgs: _*)
  /**
   * Draining the output keeps the child from blocking on a full pipe, and each line kept serves
   * waitFor and its failure message.
   */
  private val reader = new Thread(() => {
    val in = new BufferedReader(new InputStreamReader(process.getInputStream))
    Iterator.continually(in.readLine()).takeWhile(_ != null).foreach(output.add)
  })
  reader.setDaemon(true)
  reader.start()
  // Kills the child when the test JVM exits.
  Runtime.getRuntime.addShutdownHook(new Thread(() => process.destroyForcibly()))
  waitFor(s"Listening at localhost:$port")
  TestServer.waitForPort(port)

  def waitFor(line: String, timeoutMs: Long = 60000): Unit = {
    val deadline = System.currentTimeMillis + timeoutMs
    while (!output.asScala.exists(_.contains(line))) {
      // If the process has died, give the reader up to 5 s to take the remaining output before
      // deciding.
      if (!process.isAlive) reader.join(5000)
      // Fails on timeout, or once the process has ended without printing the line; the error shows
      // all output so far.
      if (System.currentTimeMillis > deadline || !process.isAlive && !output.asScala.exists(_.contains(line)))
        throw new AssertionError(s"no '$line' in:\n${output.asScala.mkString("\n")}")
      Thread.sleep(50)
    }
  }

  def url(pathAndQuery: String): String = s"http://localhost:$port$pathAndQuery"

  def send(method: String, pathAndQuery: String, body: String = null, headers: Seq[(String, String)] = Nil): HttpResponse[String] = {
    // A null body sends no body at all, which the GET and DELETE calls rely on.
    val publisher = if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)
    val builder = HttpRequest.newBuilder(URI.create(url(pathAndQuery))).method(method, publisher)
    headers.foreach { case (k, v) => builder.header(k, v) }
    TestServer.client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
  }
}

object TestServer {
  val client: HttpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

  /** One server for the whole test run, started on first use. */
  lazy val shared: TestServer = new TestServer()

  /**
   * Port 0 lets the OS choose, and the probe socket is closed so the child can bind that port.
   */
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  def launch(args: String*): Process = {
    val javaBin = System.getProperty("java.home") + "/bin/java"
    // Runs App with the tests' own classpath, with stderr merged into stdout.
    new ProcessBuilder((Seq(javaBin, "-cp", System.getProperty("java.class.path"), "com.firebase.server.forge.App") ++ args).asJava)
      .redirectErrorStream(true).start()
  }

  /** Runs App to its end and returns its exit code and output. */
  def run(args: String*): (Int, String) = {
    val p = launch(args: _*)
    // Reads until the child closes its output, then waits at most 60 s; exitValue throws if the
    // process is still running.
    val out = new String(p.getInputStream.readAllBytes())
    p.waitFor(60, TimeUnit.SECONDS)
    (p.exitValue(), out)
  }

  def waitForPort(port: Int): Unit = {
    val deadline = System.currentTimeMillis + 30000
    // Tries to connect every 50 ms for up to 30 s.
    while (scala.util.Try(new java.net.Socket("localhost", port).close()).isFailure) {
      if (System.currentTimeMillis > deadline) throw new AssertionError(s"port $port not open")
      Thread.sleep(50)
    }
  }
}
