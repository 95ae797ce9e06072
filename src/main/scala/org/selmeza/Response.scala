package org.selmeza

import java.io.InputStream

import scala.collection.mutable.ArrayBuffer

/**
 * What an action answers; the first body set of json, strBody, streamBody and binBody is sent.
 */
abstract class Response {
  var status: Int = 200
  val headers = new ArrayBuffer[(String, String)]()
  var contentType: String = null
  var json: Any = null
  var strBody: String = null
  var streamBody: InputStream = null
  var binBody: Array[Byte] = null
  var cookieKeysToRemove: Seq[String] = null
  private var cookiesUsed = false

  lazy val cookies: Cookies = {
    cookiesUsed = true
    new Cookies()
  }

  def hasCookies: Boolean = cookiesUsed || cookieKeysToRemove != null
}
