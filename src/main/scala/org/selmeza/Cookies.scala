package org.selmeza

import java.net.{URLDecoder, URLEncoder}

import scala.collection.mutable

/**
 * The cookie map that travels as one cookie; maxAge -1 keeps it for the browser session.
 */
class Cookies extends mutable.HashMap[String, String] {
  var path: String = "/"
  var domain: String = ""
  var maxAge: Int = -1
}

object Cookie {
  // Each key and value is URL-encoded, so "=" and "&" only ever separate them.
  def encode(cookies: Cookies): String = {
    cookies.map(kv => URLEncoder.encode(kv._1, "UTF-8") + "=" + URLEncoder.encode(kv._2, "UTF-8")).mkString("&")
  }

  def decode(value: String): Cookies = {
    val cookies = new Cookies()
    for (pair <- value.split("&") if pair.contains("=")) {
      val Array(k, v) = pair.split("=", 2)
      cookies += ((URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8")))
    }
    cookies
  }
}
