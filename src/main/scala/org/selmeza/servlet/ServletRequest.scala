/*
 * Adapts an HttpServletRequest to the framework's Request by copying headers, parameters, uploaded
 * files, the method, the "cognition" cookie and the relative path into eager vals at construction.
 * Because everything is read up front, a multipart body is consumed once here, and later reads of
 * the raw stream find it already used. The companion holds a helper that pulls a bare file name
 * from a part's content-disposition header.
 */
package org.selmeza.servlet

import javax.servlet.ServletConfig

import com.typesafe.scalalogging.LazyLogging
import org.apache.commons.fileupload.servlet.ServletFileUpload
import org.selmeza._

import scala.collection.JavaConverters._
import javax.servlet.http.{Part,HttpServletRequest}

import scala.collection
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class ServletRequest(val underlying: HttpServletRequest, implicit val servletConfig: ServletConfig) extends org.selmeza.Request with LazyLogging {

  /**
   * Keeps one value per header name, the first one getHeader returns, so repeated headers lose
   * their extra values.
   */
  override val headers: collection.Map[String, String] = {
    val map = mutable.OpenHashMap.empty[String, String]
    val headerNames = underlying.getHeaderNames
    while (headerNames.hasMoreElements) {
      val headerName = headerNames.nextElement()
      map += ((headerName, underlying.getHeader(headerName)))
    }
    map
  }
  /**
   * Query and form parameters share this one map because the container merges both sources into
   * getParameterMap.
   */
  private val servletParameters = underlying.getParameterMap.asScala.map(kv => (kv._1, kv._2.toSeq))
  override val queryParams: collection.Map[String, Seq[String]] = servletParameters
  override val formParams: collection.Map[String, Seq[String]] = servletParameters
  override val multipartParams: collection.Map[String, Seq[FileUpload]] = {
    val parts = mutable.HashMap[String, mutable.ArrayBuffer[FileUpload]]()
    // Only file parts are kept; plain form fields in a multipart body are skipped here.
    if(ServletFileUpload.isMultipartContent(underlying)) {
      val upload = new ServletFileUpload()
      val iter = upload.getItemIterator(underlying)
      while (iter.hasNext) {
        val item = iter.next()
        val fieldName = item.getFieldName
        if (!item.isFormField) {
          // A new buffer is stored only on first sight of a field name, so several files under one
          // name collect in order.
          val buffer = parts.getOrElse(fieldName, { new ArrayBuffer[FileUpload]() } )
          buffer += new org.selmeza.ServletFileUpload(item)
          if (!parts.contains(fieldName)) {
            parts += ((fieldName, buffer))
          }
        }
      }
    }
    parts
  }
  val methods = Map("GET" -> HttpMethod.GET, "POST" -> HttpMethod.POST, "DELETE" -> HttpMethod.DELETE, "PUT" -> HttpMethod.PUT)
  /**
   * Only these four verbs map; any other method name makes Map.apply throw NoSuchElementException
   * while constructing the request.
   */
  override val method: HttpMethod = methods(underlying.getMethod)
  override val cookies = {
    val cookies = underlying.getCookies
    if (cookies != null) {
      // Framework cookies travel as one encoded "cognition" cookie; without it, or with no cookies
      // at all, an empty Cookies is used.
      cookies.find((c) => c.getName == "cognition").map(c => Cookie.decode(c.getValue)).getOrElse(new Cookies())
    } else {
      new Cookies()
    }
  }
  /**
   * Example: context "/app", servlet "/api", URI "/app/api/users/1" drops 8 characters, leaving
   * "/users/1", then the leading slash, giving "users/1".
   */
  override val path = underlying.getRequestURI.drop(underlying.getServletPath.size + underlying.getContextPath.size).drop(1)
  override val url = underlying.getRequestURL.toString
}

object ServletRequest {
  // For `form-data; name="f"; filename="C:\dir\a.txt"` the filename segment yields C:\dir\a.txt,
  // then everything after the last slash or backslash, "a.txt"; with no filename segment the
  // result is "".
  private [selmeza] def getFilename(part: Part): String = {
    val splitDisposition = part.getHeader("content-disposition").split(";")
    var fileName = ""
    var count = 0
    while (fileName.size == 0 && count < splitDisposition.size) {
      val segment = splitDisposition(count)
      if (segment.trim.startsWith("filename")) {
        val name = segment.substring(segment.indexOf('=') + 1).trim.replace("\"", "")
        // Strip any client-side directory part of the name.
        fileName = name.substring(math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
      }
      count += 1
    }
    fileName
  }
}
