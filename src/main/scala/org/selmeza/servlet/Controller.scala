/*
 * Servlet-side controller base that renders into a new ServletResponse and resolves MIME types
 * through the servlet context.
 */
package org.selmeza.servlet

import org.selmeza.Request

class Controller extends org.selmeza.Controller {
	override def render = new ServletResponse
	override def getContentType(fileName : String)(implicit request : Request): String = {
		try {
			request.asInstanceOf[ServletRequest].servletConfig.getServletContext.getMimeType(fileName)
		} catch {
			// Any failure, including a request that is not a ServletRequest, yields the generic
			// binary type.
			case e:Throwable=>
				"application/octet-stream"
		}
	}
}
