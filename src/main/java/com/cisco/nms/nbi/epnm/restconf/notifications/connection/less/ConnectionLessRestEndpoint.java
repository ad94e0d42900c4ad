package com.cisco.nms.nbi.epnm.restconf.notifications.connection.less;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relative to the base URI, so GET and POST both answer at the endpoint URL itself.
 */
@Path("/")
public class ConnectionLessRestEndpoint {
	private static Logger logger = LoggerFactory.getLogger(ConnectionLessRestEndpoint.class);

	private static final String CONTEXT = "notifications";

	/**
	 * Main method. Parses arguments and starts client
	 * 
	 * @param args
	 *            : hostname/IP the endpoint is published at as first argument,
	 *            optionally followed by the port number (default 7080).
	 *            Example: localhost 8080
	 */
	public static void main(String[] args) {
		System.out.println();
		System.out.println("\t\t######################################");
		System.out.println("\t\t#            ACME EMS              #");
		System.out.println("\t\t#    RESTCONF NOTIFICATIONS CLIENT   #");
		System.out.println("\t\t######################################");
		System.out.println();

		//get the URL the endpoint will be running at
		String port = "7080";
		// The port is read only when exactly two arguments are given; with more it stays 7080, and
		// with none args[0] throws before the server starts.
		if (args.length == 2) {
			port = args[1];
		}
		String endpointUri = "http://" + args[0] + ":" + port + "/" + CONTEXT;

		//create resource configuration to publish the endpoint
		final ResourceConfig config = new ResourceConfig();
		// Recursive scanning picks up this class from its subpackage.
		config.packages(true, new String[] { "com.cisco.nms.nbi.epnm.restconf.notifications" });

		System.out.println("Starting EMS RESTCONF Notifications client...\n\n");
		try {

			//create embedded Grizzly server and start serving HTTP requests asynchronously
			GrizzlyHttpServerFactory.createHttpServer(new URI(endpointUri), config);

			//prompts
			System.out.println(String.format("\nRESTCONF Notifications Client started and the endpoint has been published"));
			System.out.println(String.format("Endpoint URL: %s", endpointUri));
			System.out.println("Notifications will also be logged in the log file");
		} catch (Exception e) {
			System.out.println("Error! See log file for details");
			logger.error(e.getMessage(), e);
		}
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String get() {
		logger.info("Received GET call to RESTCONF Notifications Client");
		return "RESTCONF Notifications Client";
	}

	/**
	 * Static, so every resource instance shares one lock and output from concurrent posts is never
	 * interleaved.
	 */
	static Object lock = new Object();

	@POST
	@Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces(MediaType.TEXT_PLAIN)
	public Response post(@Context Request request) {
		Response response = Response.ok().build();

		//keep notification messages in chronological order through synchronization
		synchronized (lock) {

			//as we dont have knowledge of the content type of the request we are receiving, we process the entity inputstream of the request
			InputStream s = ((ContainerRequest) request).getEntityStream();
			String requestStr = "";
			try {
				// The leading separator makes the payload start on its own line in console and
				// log.
				requestStr = System.lineSeparator() + IOUtils.toString(s);
			} catch (IOException e) {
				// On a read failure the error message is logged in place of the body and a 500 is
				// returned.
				requestStr = e.getMessage();
				response = Response.serverError().build();
			}
			System.out.println(requestStr);
			logger.info(requestStr);
		}
		return response;
	}
}
