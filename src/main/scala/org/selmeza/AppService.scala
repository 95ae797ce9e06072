package org.selmeza

import io.github.classgraph.ClassGraph

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
 * The app's answers to a request that no route matches and to an action that throws.
 */
trait AppServiceEventHandler[Req, Resp] {
  def onNotFound(request: Req, response: Resp): Resp

  def onError(request: Req, response: Resp, error: Throwable): Resp
}

abstract class AppService[Req <: Request, Resp <: Response](controllers: Vector[Controller]) {
  val eventHandler: AppServiceEventHandler[Req, Resp] = null

  def createResponse(): Resp

  /**
   * The first controller, in registration order, with a route for the method and path answers.
   */
  def dispatch(request: Req): Resp = {
    val route = controllers.iterator.flatMap(_.routes).find(r => r._1 == request.method && r._2 == request.path)
    route match {
      case None =>
        if (eventHandler != null) eventHandler.onNotFound(request, createResponse())
        else plain(404, "Not found: " + request.path)
      case Some((_, _, action)) =>
        try {
          action(request).asInstanceOf[Resp]
        } catch {
          case e: Exception =>
            if (eventHandler != null) eventHandler.onError(request, createResponse(), e)
            else plain(500, "Internal error")
        }
    }
  }

  private def plain(status: Int, body: String): Resp = {
    val response = createResponse()
    response.status = status
    response.contentType = "text/plain"
    response.strBody = body
    response
  }
}

object AppService {
  /**
   * Makes every concrete, non-anonymous subclass of T under the package ("" for all) with its
   * no-argument constructor.
   */
  def scanControllersUnder[T](packageName: String = "")(implicit tag: ClassTag[T]): Vector[T] = {
    val scan = new ClassGraph().enableClassInfo().acceptPackages(packageName).scan()
    try {
      scan.getSubclasses(tag.runtimeClass.getName).asScala.toVector
        .filter(c => !c.isAbstract && !c.isAnonymousInnerClass)
        .map(_.loadClass().getDeclaredConstructor().newInstance().asInstanceOf[T])
    } finally {
      scan.close()
    }
  }
}
