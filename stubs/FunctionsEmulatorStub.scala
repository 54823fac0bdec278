// Stand-in for the functions emulator, another program that this machine lacks. It only listens
// on a port and prints each request it receives (request line, headers, body), answering 200.
// Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.FunctionsEmulatorStub -Dexec.args=5001
package stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.JavaConverters._

object FunctionsEmulatorStub {
  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(5001)
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val body = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
      val headers = exchange.getRequestHeaders.asScala.map { case (k, v) => s"$k: ${v.asScala.mkString(", ")}" }
      println((s"${exchange.getRequestMethod} ${exchange.getRequestURI}" +: headers.toSeq :+ "" :+ body).mkString("\n") + "\n")
      exchange.sendResponseHeaders(200, -1)
      exchange.close()
    })
    server.start()
    println(s"Functions emulator stand-in listening at localhost:$port")
  }
}
