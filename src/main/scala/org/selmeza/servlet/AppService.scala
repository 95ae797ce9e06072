/*
 * Binds the generic application service to servlet types, supplying the given event handler and a
 * fresh ServletResponse for each dispatch.
 */
package org.selmeza.servlet

import org.selmeza.AppServiceEventHandler

class AppService(controllers: Vector[Controller], customEventHandler: AppServiceEventHandler[ServletRequest, ServletResponse]) extends org.selmeza.AppService[ServletRequest, ServletResponse](controllers) {
	override val eventHandler = customEventHandler
	def createResponse(): ServletResponse = {
		return new ServletResponse
	}
}
