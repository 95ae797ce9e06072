/*
 * Turns any value into JSON bytes with one shared mapper that understands Scala types.
 */
package org.selmeza.json

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

object Json {
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  def write(value: Any): Array[Byte] = mapper.writeValueAsBytes(value)
}
