/*
 * Starts two Jetty servers on free local ports and checks their answers over real HTTP. One serves
 * the scanned example controllers; the other serves HandledServlet. HandledServlet registers its
 * controllers by hand and sets an event handler, so the same outcomes can be checked with and
 * without that handler. The companion object starts both servers once before the tests and stops
 * them after, and its helpers open a connection, send a body and read the answer.
 */
package org.selmeza.example

import java.io.{IOException, InputStream}
import java.net.{HttpURLConnection, Socket, URL}

import org.eclipse.jetty.server.Server
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.selmeza.AppServiceEventHandler
import org.selmeza.HttpMethod.GET
import org.selmeza.handlers.ServletHandler
import org.selmeza.servlet.{Controller, ServletRequest, ServletResponse}

// Controllers given to register, two with one route, and a handler of unknown paths and errors.
class HandledServlet extends ServletHandler {
  /**
   * The broken route's stream sets this on a server thread while the test thread reads it, hence
   * volatile.
   */
  @volatile var closed = false
  /**
   * Answers an unmatched path with 410 and the path, and a thrown exception with 503 and its
   * message, in place of 404 and 500.
   */
  override val eventHandler = new AppServiceEventHandler[ServletRequest, ServletResponse] {
    def onNotFound(request: ServletRequest, response: ServletResponse) = answer(response, 410, "Gone: " + request.path)
    def onError(request: ServletRequest, response: ServletResponse, error: Throwable) = answer(response, 503, error.getMessage)
  }
  register(new Controller {
    route(GET, "ok") { _ => answer(render, 200, "first") }
    route(GET, "boom") { _ => throw new IllegalStateException("boom") }
    route(GET, "empty") { _ => render }
    route(GET, "broken") { _ =>
      val response = render
      // Every read throws, so copying this body fails after the action has returned; close records
      // that the stream was still closed.
      response.streamBody = new InputStream {
        def read() = throw new IOException("lost")
        override def close() = closed = true
      }
      response
    }
  })
  // Also claims GET ok, but the test expects the earlier controller's "first", so this duplicate
  // loses.
  register(new Controller {
    route(GET, "ok") { _ => answer(render, 200, "second") }
  })

  def answer(response: ServletResponse, status: Int, body: String) = {
    response.status = status
    response.strBody = body
    response
  }
}

object ExampleTest {
  var example, handled: Server = _
  val handledServlet = new HandledServlet

  @BeforeClass def start(): Unit = {
    example = ExampleServlet.serve(new ExampleServlet, 0)
    handled = ExampleServlet.serve(handledServlet, 0)
  }

  @AfterClass def stop(): Unit = {
    example.stop()
    handled.stop()
  }

  def open(server: Server, path: String, method: String = "GET"): HttpURLConnection = {
    val connection = new URL(s"http://127.0.0.1:${ExampleServlet.port(server)}/$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    connection
  }

  /**
   * setDoOutput must come before getOutputStream, which otherwise throws.
   */
  def send(connection: HttpURLConnection, contentType: String, body: String): HttpURLConnection = {
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", contentType)
    connection.getOutputStream.write(body.getBytes("UTF-8"))
    connection
  }

  /**
   * HttpURLConnection's getInputStream throws for statuses of 400 and up, so those bodies come
   * from the error stream.
   */
  def bytes(connection: HttpURLConnection): Array[Byte] =
    (if (connection.getResponseCode < 400) connection.getInputStream else connection.getErrorStream).readAllBytes()

  def text(connection: HttpURLConnection): String = new String(bytes(connection), "UTF-8")
}

class ExampleTest {
  import ExampleTest._

  @Test def getAnswersTextWithQueryAndHeaders(): Unit = {
    val connection = open(example, "hello?name=Ann")
    connection.setRequestProperty("X-Greeting", "Hi")
    assertEquals(200, connection.getResponseCode)
    assertEquals("Hi, Ann!", text(connection))
    assertEquals("8", connection.getHeaderField("Content-Length"))
    assertNotNull(connection.getHeaderField("Date"))
    assertEquals("cognition", connection.getHeaderField("Server"))
  }

  @Test def formPostPutAndDelete(): Unit = {
    // "tea+%26+honey" decodes to "tea & honey"; both text values come back in sending order with
    // status 201.
    val post = send(open(example, "notes", "POST"), "application/x-www-form-urlencoded", "text=milk&text=tea+%26+honey")
    assertEquals(201, post.getResponseCode)
    assertEquals("Saved: milk, tea & honey", text(post))
    assertEquals("Replaced", text(open(example, "notes", "PUT")))
    assertEquals("Deleted", text(open(example, "notes", "DELETE")))
  }

  @Test def jsonBody(): Unit = {
    val connection = open(example, "books")
    assertEquals("""[{"title":"Emma","pages":474},{"title":"Dune","pages":412}]""", text(connection))
    assertEquals("59", connection.getHeaderField("Content-Length"))
  }

  @Test def multipartFiles(): Unit = {
    def part(field: String, file: String, contentType: String, content: String) =
      // Each part starts with the boundary line, its headers and a blank line, and "--XYZ--" ends
      // the body; field a carries two files and b one.
      s"""--XYZ\r\nContent-Disposition: form-data; name="$field"; filename="$file"\r\nContent-Type: $contentType\r\n\r\n$content\r\n"""
    val body = part("a", "one.txt", "text/plain", "first") + part("a", "two.csv", "text/csv", "x,y") +
      part("b", "three.bin", "application/octet-stream", "third") + "--XYZ--\r\n"
    val json = text(send(open(example, "upload", "POST"), "multipart/form-data; boundary=XYZ", body))
    assertTrue(json, json.contains(""""a":[["one.txt","text/plain","first"],["two.csv","text/csv","x,y"]]"""))
    assertTrue(json, json.contains(""""b":[["three.bin","application/octet-stream","third"]]"""))
  }

  @Test def streamAndBinaryBodies(): Unit = {
    val stream = open(example, "readme")
    assertArrayEquals(getClass.getResourceAsStream("/readme.txt").readAllBytes(), bytes(stream))
    assertTrue(stream.getContentType.startsWith("text/plain"))
    assertArrayEquals(Array[Byte](0, 1, 2, -1), bytes(open(example, "bytes")))
    assertEquals(500, open(handled, "broken").getResponseCode)
    assertTrue("a stream that fails to copy is closed", handledServlet.closed)
  }

  @Test def cookiesTravelBackKeepAndRemoveKeys(): Unit = {
    def call(query: String, cookie: String) = {
      val connection = open(example, "cookies?" + query)
      connection.setRequestProperty("Cookie", cookie)
      val json = text(connection)
      (json, Option(connection.getHeaderField("Set-Cookie")).map(_.split(";")(0)).orNull)
    }
    // The name value decodes to "A n=&;é", whose characters would otherwise clash with cookie
    // separators.
    val (_, first) = call("name=A+n%3D%26%3B%C3%A9&x=1", "")
    val (sent, second) = call("remove=x", first)
    assertTrue(sent, sent.contains(""""name":"A n=&;é"""") && sent.contains(""""x":"1""""))
    // An empty query sets and removes no key, so no Set-Cookie header is expected.
    assertEquals(("""{"name":"A n=&;é"}""", null), call("", second))
  }

  @Test def registeredControllerAnswersFirst(): Unit = {
    assertEquals("first", text(open(handled, "ok")))
  }

  @Test def notFoundAndErrorsWithAndWithoutHandler(): Unit = {
    assertEquals(404, open(example, "nope").getResponseCode)
    // hello without a name throws in the action, and the example app has no event handler, so the
    // default 500 answers.
    assertEquals(500, open(example, "hello").getResponseCode)
    val missing = open(handled, "nope")
    assertEquals((410, "Gone: nope"), (missing.getResponseCode, text(missing)))
    val failing = open(handled, "boom")
    assertEquals((503, "boom"), (failing.getResponseCode, text(failing)))
  }

  @Test def unknownMethodAndMissingBodyFailTheRequest(): Unit = {
    // HttpURLConnection refuses PATCH, so a raw socket sends it; Connection: close lets
    // readAllBytes end, and the status line runs to its carriage return.
    val socket = new Socket("127.0.0.1", ExampleServlet.port(example))
    socket.getOutputStream.write("PATCH /hello?name=Ann HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes)
    val status = new String(socket.getInputStream.readAllBytes()).takeWhile(_ != '\r')
    socket.close()
    assertEquals("HTTP/1.1 500 Server Error", status)
    assertEquals(500, open(handled, "empty").getResponseCode)
  }
}
