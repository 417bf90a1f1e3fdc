/*
 * Stand-in for the Mediaguard server, which cannot be had here. It is not the real service: it
 * answers every lookup with its own server id after a fixed delay, prints every telemetry report
 * it receives, and answers each with a fixed timeout and report interval.
 */
package com.lansatix.mediaguard.stubs;

import com.google.protobuf.Duration;
import com.lansatix.mediaguard.proto.Lookup;
import com.lansatix.mediaguard.proto.MediaguardGrpc;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.net.InetSocketAddress;

public class MediaguardStandIn extends MediaguardGrpc.MediaguardImplBase {

    private final String serverId;
    private final long delayMs;
    private final int timeoutMs;
    private final long intervalSeconds;

    public MediaguardStandIn(String serverId, long delayMs, int timeoutMs, long intervalSeconds) {
        this.serverId = serverId;
        this.delayMs = delayMs;
        this.timeoutMs = timeoutMs;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public void lookup(Lookup.LookupRequest request, StreamObserver<Lookup.LookupResponse> responseObserver) {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        responseObserver.onNext(Lookup.LookupResponse.newBuilder().setServerId(serverId).build());
        responseObserver.onCompleted();
    }

    /**
     * The timeout goes back in milliseconds as the Duration's nanos, the way Metrics reads it.
     */
    @Override
    public void telemetry(Lookup.ClientTelemetry request, StreamObserver<Lookup.TelemetryConfig> responseObserver) {
        System.out.println("Telemetry report received:\n" + request);
        responseObserver.onNext(Lookup.TelemetryConfig.newBuilder()
                .setTimeout(Duration.newBuilder().setNanos(timeoutMs * 1_000_000))
                .setInterval(Duration.newBuilder().setSeconds(intervalSeconds))
                .build());
        responseObserver.onCompleted();
    }

    /**
     * Arguments: port serverId delayMs timeoutMs intervalSeconds [certificate key [clientCa]].
     * With a certificate and key it serves TLS; with a client CA as well it requires client
     * certificates signed by it.
     */
    public static void main(String[] args) throws Exception {
        NettyServerBuilder builder = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", Integer.parseInt(args[0])));
        if (args.length > 6) {
            SslContextBuilder ssl = GrpcSslContexts.forServer(new File(args[5]), new File(args[6]));
            if (args.length > 7) {
                ssl.trustManager(new File(args[7])).clientAuth(ClientAuth.REQUIRE);
            }
            builder.sslContext(ssl.build());
        }
        MediaguardStandIn service = new MediaguardStandIn(args[1], Long.parseLong(args[2]), Integer.parseInt(args[3]), Long.parseLong(args[4]));
        Server server = builder.addService(service).build().start();
        System.out.println("Mediaguard stand-in " + args[1] + " listening on localhost:" + server.getPort());
        server.awaitTermination();
    }
}
