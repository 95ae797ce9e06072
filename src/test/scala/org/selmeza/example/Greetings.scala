package org.selmeza.example

import org.selmeza.HttpMethod._
import org.selmeza.servlet.Controller

case class Book(title: String, pages: Int)

class Greetings extends Controller {
  // Without a name parameter queryParams("name") throws, and the request answers 500.
  route(GET, "hello") { request =>
    text(request.headers.getOrElse("X-Greeting", "Hello") + ", " + request.queryParams("name").head + "!")
  }

  route(POST, "notes") { request =>
    val response = text("Saved: " + request.formParams("text").mkString(", "))
    response.status = 201
    response
  }

  route(PUT, "notes") { _ => text("Replaced") }

  route(DELETE, "notes") { _ => text("Deleted") }

  route(GET, "books") { _ =>
    val response = render
    response.contentType = "application/json"
    response.json = Seq(Book("Emma", 474), Book("Dune", 412))
    response
  }

  // Sets each query parameter as a cookie key, drops the keys given as "remove", and answers with
  // the cookies that the request sent.
  route(GET, "cookies") { request =>
    val response = render
    for ((k, v) <- request.queryParams if k != "remove") response.cookies += ((k, v.head))
    response.cookieKeysToRemove = request.queryParams.getOrElse("remove", null)
    response.contentType = "application/json"
    response.json = request.cookies.toMap
    response
  }

  private def text(body: String) = {
    val response = render
    response.contentType = "text/plain"
    response.strBody = body
    response
  }
}
