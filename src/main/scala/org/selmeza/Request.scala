package org.selmeza

import scala.collection

/**
 * One HTTP request as the controllers see it; path has no leading slash ("hello" for /hello).
 */
abstract class Request {
  val headers: collection.Map[String, String]
  val queryParams: collection.Map[String, Seq[String]]
  val formParams: collection.Map[String, Seq[String]]
  val multipartParams: collection.Map[String, Seq[FileUpload]]
  val method: HttpMethod
  val cookies: Cookies
  val path: String
  val url: String
}
