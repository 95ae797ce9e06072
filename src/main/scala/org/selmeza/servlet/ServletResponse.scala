/*
 * Writes a framework Response onto an HttpServletResponse: status, the merged "cognition" cookie,
 * custom headers, Date and Server, then exactly one body kind. Header and cookie work comes before
 * getOutputStream and writing because the servlet container commits headers once body bytes go
 * out.
 */
package org.selmeza.servlet

import javax.servlet.http.{Cookie, HttpServletResponse}

import org.selmeza.Request
import org.selmeza.json.Json._

object ServletResponse {
	private final val DATE: String = "Date"
	private final val SERVER_NAME: String = "cognition"
	private final val SERVER_HEADER: String = "Server"
	private final val CONTENT_LENGTH: String = "Content-Length"
	private final val TYPE_JSON: String = "application/json"
	private final val TYPE_PLAIN: String = "text/plain"
	private final val TYPE_HTML: String = "text/html"
	private final val TYPE_XML: String = "text/xml"
}

class ServletResponse extends org.selmeza.Response {
	private[selmeza] var async = false
	def build(request: Request, response: HttpServletResponse, date: Long) = {
		response.setCharacterEncoding("UTF-8")
		response.setStatus(this.status)

		// Response cookies take priority: request cookies are copied in only for keys the response
		// didn't set, then keys marked for removal are dropped. Example: request {a:1, b:2},
		// response {b:3}, remove [a] gives {b:3}.
		if (this.hasCookies) {
			if (this.cookies.size > 0 || this.cookieKeysToRemove != null) {
				for ((k, v) <- request.cookies) {
					if (!this.cookies.contains(k)) {
						this.cookies += ((k, v))
					}
				}
				if (this.cookieKeysToRemove != null) {
					for (key <- this.cookieKeysToRemove) {
						if (this.cookies.contains(key)) {
							this.cookies -= key
						}
					}
				}
			}
			// The whole map goes out as one cookie whose path, domain and max age come from the
			// Cookies object.
			val cookie = new Cookie("cognition", org.selmeza.Cookie.encode(this.cookies))
			cookie.setPath(this.cookies.path)
			if (this.cookies.domain != null && this.cookies.domain != "") {
				cookie.setDomain(this.cookies.domain)
			}
			cookie.setMaxAge(this.cookies.maxAge)
			response.addCookie(cookie)
		}
		val it = this.headers.iterator
		while (it.hasNext) {
			val h = it.next()
			response.addHeader(h._1, h._2)
		}
		response.setDateHeader(ServletResponse.DATE, date)
		response.addHeader(ServletResponse.SERVER_HEADER, ServletResponse.SERVER_NAME)
		val outputStream = response.getOutputStream
		// Body kinds are checked in order JSON, string, stream, bytes, and the first non-null one
		// wins; if none is set an exception is thrown after the headers are already set.
		if (this.json != null) {
			val j = write(this.json)
			response.addHeader(ServletResponse.CONTENT_LENGTH, j.length.toString)
			response.setContentType(this.contentType)
			outputStream.write(j)
		}
		else if (this.strBody != null) {
			// Content-Length counts UTF-8 bytes, not characters, so "é" adds 2.
			val convertedBody = this.strBody.getBytes("UTF-8")
			response.addHeader(ServletResponse.CONTENT_LENGTH, convertedBody.length.toString)
			response.setContentType(this.contentType)
			outputStream.write(convertedBody)
		}
		else if(this.streamBody != null) {
			// The stream is copied in 1024-byte chunks with no Content-Length and closed
			// afterwards, also when copying fails, ignoring close errors.
			val bytes = new Array[Byte](1024)
			response.setContentType(this.contentType)
			try {
				var bytesRead = this.streamBody.read(bytes)
				while(bytesRead != -1) {
					outputStream.write(bytes,0,bytesRead)
					bytesRead = this.streamBody.read(bytes)
				}
			} finally {
				try {
					this.streamBody.close()
				} catch {
					case _:Throwable=> //ignore
				}
			}
		}
		else if(this.binBody != null) {
			response.addHeader(ServletResponse.CONTENT_LENGTH, this.binBody.length.toString)
			response.setContentType(this.contentType)
			outputStream.write(this.binBody)
		}
		else {
			//No body to render
			throw new Exception("Nothing to render")
		}
		// The stream is flushed and closed here, so a response can be built only once per servlet
		// response.
		outputStream.flush()
		outputStream.close()
		this
	}
}
