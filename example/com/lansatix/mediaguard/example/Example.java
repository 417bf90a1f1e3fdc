/*
 * Example: uses the library against a Mediaguard server, such as the stand-in in stubs/.
 * Arguments: host port [rootCertificate [clientCertificate clientKey]].
 */
package com.lansatix.mediaguard.example;

import com.google.protobuf.ByteString;
import com.lansatix.mediaguard.Connection;
import com.lansatix.mediaguard.proto.Lookup;

import org.slf4j.LoggerFactory;

public class Example {

    public static void main(String[] args) throws Exception {
        // With the slf4j simple binding this property sets the level of the logger named here; it
        // has to be set before that logger is created below.
        System.setProperty("org.slf4j.simpleLogger.log.mediaguard-example", "debug");
        // Only host and port are required; argument() returns null for each absent certificate
        // path, so two arguments give a connection without certificates.
        Connection connection = new Connection(args[0], Integer.parseInt(args[1]), 1000, argument(args, 2), argument(args, 3), argument(args, 4));
        connection.setLogger(LoggerFactory.getLogger("mediaguard-example"));
        try {
            // The default instance carries no raw bid request at all.
            Lookup.LookupRequest empty = Lookup.LookupRequest.getDefaultInstance();
            System.out.println("lookup (empty bid request): " + connection.lookup(empty).getServerId());
            Lookup.LookupRequest request = Lookup.LookupRequest.newBuilder()
                    .setRawBidRequest(ByteString.copyFromUtf8("{\"id\":\"bid-1\",\"imp\":[{\"id\":\"1\"}]}"))
                    .build();
            System.out.println("lookup: " + connection.lookup(request).getServerId());
            System.out.println("lookupAsync: " + connection.lookupAsync(request).get().getServerId());
            System.out.println("Waiting for the first telemetry report...");
            // Eleven seconds gives the periodic telemetry report time to run, so the timeout read
            // next can show the server's answer.
            Thread.sleep(11_000);
            System.out.println("request timeout now: " + connection.getRequestTimeout().get() + " ms");
        } finally {
            // Closing in finally shuts the connection down even when a lookup throws.
            connection.close();
        }
    }

    private static String argument(String[] args, int index) {
        // With three arguments, index 3 and index 4 both yield null.
        return args.length > index ? args[index] : null;
    }
}
