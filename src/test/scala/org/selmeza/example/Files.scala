/*
 * Declares example routes with non-text bodies: a classpath resource as a stream, a fixed byte
 * array, and a JSON map of uploads.
 */
package org.selmeza.example

import org.selmeza.HttpMethod._
import org.selmeza.servlet.Controller

class Files extends Controller {
  route(GET, "readme") { implicit request =>
    val response = render
    response.contentType = getContentType("readme.txt")
    response.streamBody = getClass.getResourceAsStream("/readme.txt")
    response
  }

  route(GET, "bytes") { _ =>
    val response = render
    response.contentType = "application/octet-stream"
    // -1 is the byte 0xFF; the test reads these four bytes back unchanged.
    response.binBody = Array[Byte](0, 1, 2, -1)
    response
  }

  // Answers with each uploaded file's name, type and text, under its field name.
  route(POST, "upload") { request =>
    val response = render
    response.contentType = "application/json"
    response.json = request.multipartParams.mapValues(_.map(f => Seq(f.fileName, f.contentType, new String(f.content, "UTF-8"))))
    response
  }
}
