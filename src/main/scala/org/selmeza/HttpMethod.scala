/*
 * The four request methods a route can be declared with.
 */
package org.selmeza

sealed abstract class HttpMethod

object HttpMethod {
  case object GET extends HttpMethod
  case object POST extends HttpMethod
  case object PUT extends HttpMethod
  case object DELETE extends HttpMethod
}
