package org.selmeza

import scala.collection.mutable.ArrayBuffer

/**
 * Declares routes with route(method, path); path is matched exactly against Request.path.
 */
abstract class Controller {
  private[selmeza] val routes = new ArrayBuffer[(HttpMethod, String, Request => Response)]()

  def render: Response

  def getContentType(fileName: String)(implicit request: Request): String

  def route(method: HttpMethod, path: String)(action: Request => Response): Unit = {
    routes += ((method, path, action))
  }
}
