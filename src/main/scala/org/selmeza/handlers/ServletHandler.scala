/*
 * Abstract servlet that gathers controllers, turns them into an AppService at init, and answers
 * each request by wrapping it in a ServletRequest, dispatching it and writing the returned
 * ServletResponse. A background interval refreshes a volatile timestamp that every response sends
 * as its Date header, and destroy stops that subscription.
 */
package org.selmeza.handlers

import java.util.Date
import javax.servlet.ServletConfig
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import org.selmeza.AppServiceEventHandler
import org.selmeza.servlet._
import rx.lang.scala.{Observable, Subscription}

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration._
import scala.language.postfixOps

abstract class ServletHandler extends HttpServlet {
  val eventHandler: AppServiceEventHandler[ServletRequest, ServletResponse] = null

  // Keep a timestamp refreshed every second and use it for the Date header
  @volatile private var date: Long = new Date().getTime
  private val timer: Observable[Long] = Observable.interval(1000 millis).map((x) => {
    new Date().getTime
  })
  private val subscription: Subscription = timer.subscribe((d: Long) => {
    date = d
  })
  private val controllers = new ArrayBuffer[Controller]()
  private var servletConfig: ServletConfig = null

  /**
   * Built during construction, before any subclass override of eventHandler is assigned, so it
   * only serves until init replaces it.
   */
  var appService = new AppService(Vector.empty, eventHandler)

  def register(controller: Controller): ServletHandler = {
    controllers += controller
    this
  }

  def registerAll: ServletHandler = {
    controllers ++= org.selmeza.AppService.scanControllersUnder[Controller]()
    this
  }

  override def init(config: ServletConfig): Unit = {
    super.init(config)
    servletConfig = config
    // Rebuilt here so dispatch uses the controllers registered before init and the eventHandler as
    // it stands after construction; later register calls don't reach this instance.
    appService = new AppService(controllers.toVector, eventHandler)
  }

  override def service(servletRequest: HttpServletRequest, servletResponse: HttpServletResponse): Unit = {
    val request = new ServletRequest(servletRequest, servletConfig)
    val response = appService.dispatch(request)
    // Passes the cached second-resolution timestamp, so no clock read happens per request.
    response.build(request, servletResponse, date)
  }

  override def destroy(): Unit = {
    subscription.unsubscribe()
  }
}
