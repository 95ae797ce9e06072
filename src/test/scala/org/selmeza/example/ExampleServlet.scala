package org.selmeza.example

import java.net.InetSocketAddress

import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.selmeza.handlers.ServletHandler

// The example app: registerAll finds its controllers, Greetings and Files.
class ExampleServlet extends ServletHandler {
  registerAll
}

object ExampleServlet {
  // Serves the servlet at every path on 127.0.0.1; port 0 takes a free port.
  def serve(servlet: ServletHandler, port: Int): Server = {
    val server = new Server(new InetSocketAddress("127.0.0.1", port))
    val context = new ServletContextHandler()
    context.addServlet(new ServletHolder(servlet), "/*")
    server.setHandler(context)
    server.start()
    server
  }

  def port(server: Server): Int = server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort

  def main(args: Array[String]): Unit = {
    serve(new ExampleServlet, args.headOption.fold(8080)(_.toInt)).join()
  }
}
