package org.selmeza

import org.apache.commons.fileupload.FileItemStream

/**
 * One uploaded file of a multipart request.
 */
trait FileUpload {
  def fileName: String
  def contentType: String
  def content: Array[Byte]
}

/**
 * Reads the item's content as it is built, since the streaming iterator moves past the item after.
 */
class ServletFileUpload(item: FileItemStream) extends FileUpload {
  val fileName: String = item.getName
  val contentType: String = item.getContentType
  val content: Array[Byte] = {
    val stream = item.openStream()
    try stream.readAllBytes() finally stream.close()
  }
}
