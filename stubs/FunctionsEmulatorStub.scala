// Stand-in for the functions emulator, another program that this machine lacks. It only listens
// on a port and prints each request it receives (request line, headers, body), answering 200.
// Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.FunctionsEmulatorStub -Dexec.args=5001
package stubs

import java.net.{InetSocketAddress, URI}
import java.nio.charset.StandardCharsets

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.JavaConverters._

object FunctionsEmulatorStub {
  /** One request as received; header names are lower case. */
  case class Request(method: String, uri: URI, headers: Map[String, String], body: String)

  /** Listens on the port (0 picks a free one), hands each request to onRequest and answers 200. */
  def start(port: Int)(onRequest: Request => Unit): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val headers = exchange.getRequestHeaders.asScala.map { case (k, v) => k.toLowerCase -> v.asScala.mkString(", ") }.toMap
      onRequest(Request(exchange.getRequestMethod, exchange.getRequestURI, headers,
        new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)))
      exchange.sendResponseHeaders(200, -1)
      exchange.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(5001)
    start(port) { r =>
      val headers = r.headers.map { case (k, v) => s"$k: $v" }
      println((s"${r.method} ${r.uri}" +: headers.toSeq :+ "" :+ r.body).mkString("\n") + "\n")
    }
    println(s"Functions emulator stand-in listening at localhost:$port")
  }
}
