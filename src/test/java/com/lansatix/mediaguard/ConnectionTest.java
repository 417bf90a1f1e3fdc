/*
 * Checks Connection against real Netty gRPC servers started on free localhost ports: each test
 * starts a service with serve(), builds a Connection to it, then asserts on responses, metric
 * counters, compression headers, logger calls, telemetry reports and shutdown. Every server and
 * every kept connection goes into a list that stop() clears after each test. An interceptor shared
 * by all servers appends each incoming call's grpc-encoding header to one list. Because LookupOnly
 * echoes the raw bid request as the server id, the request text picks the outcome and names the
 * counter it is recorded under.
 */
package com.lansatix.mediaguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.ByteString;
import com.google.protobuf.Duration;
import com.lansatix.mediaguard.proto.Lookup;
import com.lansatix.mediaguard.proto.MediaguardGrpc;

import io.grpc.BindableService;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.util.SelfSignedCertificate;
import io.grpc.stub.StreamObserver;

import java.io.FileInputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

class ConnectionTest {

    /** Answers with the raw bid request as its server id; "fail" fails, "slow..." takes 300 ms. */
    static class LookupOnly extends MediaguardGrpc.MediaguardImplBase {
        @Override
        public void lookup(Lookup.LookupRequest request, StreamObserver<Lookup.LookupResponse> responseObserver) {
            // The echoed text becomes the server id, so a test picks its counter key request.<id>
            // just by what it sends.
            String id = request.getRawBidRequest().toStringUtf8();
            if (id.equals("fail")) {
                responseObserver.onError(Status.INTERNAL.asRuntimeException());
                return;
            }
            if (id.startsWith("slow")) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the call still answers, so a slow request
                    // is late but never lost.
                    Thread.currentThread().interrupt();
                }
            }
            responseObserver.onNext(Lookup.LookupResponse.newBuilder().setServerId(id).build());
            responseObserver.onCompleted();
        }
    }

    /** Keeps every report and answers with a 200 ms timeout, in the Duration's nanos. */
    static class Reporting extends LookupOnly {
        /**
         * Reports arrive on server threads while the test thread reads them, hence a concurrent
         * list.
         */
        final List<Lookup.ClientTelemetry> reports = new CopyOnWriteArrayList<>();

        @Override
        public void telemetry(Lookup.ClientTelemetry request, StreamObserver<Lookup.TelemetryConfig> responseObserver) {
            reports.add(request);
            // 200_000_000 nanos is 0.2 s; the tests below expect the connection to take it as a
            // 200 ms timeout and echo 200 as nanos.
            responseObserver.onNext(Lookup.TelemetryConfig.newBuilder()
                    .setTimeout(Duration.newBuilder().setNanos(200_000_000))
                    .setInterval(Duration.newBuilder().setSeconds(10))
                    .build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Everything started here must be stopped in stop(), or ports and channels leak into later
     * tests.
     */
    private final List<Server> servers = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();
    /** "method=grpc-encoding" for every call the servers receive. */
    private final List<String> encodings = new CopyOnWriteArrayList<>();

    @AfterEach
    void stop() {
        // Connections close before their servers stop.
        connections.forEach(Connection::close);
        servers.forEach(Server::shutdownNow);
    }

    private int serve(BindableService service, SslContext ssl) throws Exception {
        // A call sent without compression has no such header, so get() returns null and the entry
        // reads "Lookup=null".
        Metadata.Key<String> encoding = Metadata.Key.of("grpc-encoding", Metadata.ASCII_STRING_MARSHALLER);
        ServerInterceptor recorder = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                // The bare method name of a lookup call is "Lookup", giving entries such as
                // "Lookup=gzip".
                encodings.add(call.getMethodDescriptor().getBareMethodName() + "=" + headers.get(encoding));
                return next.startCall(call, headers);
            }
        };
        // Port 0 lets the system pick a free port; getPort() returns the one actually bound.
        NettyServerBuilder builder = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 0))
                .addService(ServerInterceptors.intercept(service, recorder));
        // A null context leaves the server on plaintext.
        if (ssl != null) {
            builder.sslContext(ssl);
        }
        Server server = builder.build().start();
        servers.add(server);
        return server.getPort();
    }

    private Connection connect(BindableService service) throws Exception {
        // The (String) cast selects the constructor taking certificate paths rather than the one
        // taking streams.
        return keep(new Connection("localhost", serve(service, null), 0, (String) null, null, null));
    }

    private Connection keep(Connection connection) {
        connections.add(connection);
        return connection;
    }

    private static Lookup.LookupRequest request(String rawBidRequest) {
        return Lookup.LookupRequest.newBuilder().setRawBidRequest(ByteString.copyFromUtf8(rawBidRequest)).build();
    }

    /**
     * Counters that should not have moved, such as error after a success, are expected to read 0.
     */
    private static long count(Connection connection, String name) {
        return connection.getMetrics().getRegistry().counter(name).getCount();
    }

    private static Logger recorder(List<String> calls) {
        // Debug checks answer true so debug branches run; every other call is stored as "name
        // firstArgument" and returns null, so logger.error("Unable to report stats over grpc", e)
        // becomes "error Unable to report stats over grpc".
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class}, (proxy, method, args) -> {
            if (method.getName().equals("isDebugEnabled")) {
                return true;
            }
            calls.add(method.getName() + " " + args[0]);
            return null;
        });
    }

    @Test
    void opensTlsWithRootCertificateAndMutualTlsWithClientCertificate() throws Exception {
        // The self-signed certificate for localhost is written to files, whose paths feed the path
        // constructor and whose streams feed the stream constructor.
        SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
        String crt = certificate.certificate().getPath();
        String key = certificate.privateKey().getPath();
        int tls = serve(new LookupOnly(), GrpcSslContexts.forServer(certificate.certificate(), certificate.privateKey()).build());
        // This server demands a client certificate and trusts only the self-signed one, so the
        // client presents that same certificate as its own.
        int mutual = serve(new LookupOnly(), GrpcSslContexts.forServer(certificate.certificate(), certificate.privateKey())
                .trustManager(certificate.certificate()).clientAuth(ClientAuth.REQUIRE).build());

        Connection rootOnly = keep(new Connection("localhost", tls, 0, crt, null, null));
        assertEquals("tls", rootOnly.lookup(request("tls")).getServerId());
        Connection withClient = keep(new Connection("localhost", mutual, 0, new FileInputStream(crt), new FileInputStream(crt), new FileInputStream(key)));
        assertEquals("mutual", withClient.lookup(request("mutual")).getServerId());
    }

    @Test
    void constructorRejectsMissingCertificateAndFullCompressionWithoutCodec() {
        // Port 1 is never contacted: the missing certificate file is expected to fail construction
        // itself.
        assertThrows(UncheckedIOException.class, () -> new Connection("localhost", 1, 0, "missing.crt", null, null));
        // Full compression with CompressionType.NONE is the combination expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> new Connection("localhost", 1, 0, (String) null, null, null, 1, null, CompressionType.NONE, true));
    }

    @Test
    void lookupReturnsResponseCountedUnderItsServerId() throws Exception {
        Connection connection = connect(new LookupOnly());
        assertEquals("server-1", connection.lookup(request("server-1")).getServerId());
        // A successful lookup is counted under "request." followed by its server id.
        assertEquals(1, count(connection, "request.server-1"));
        assertEquals(0, count(connection, "error"));
    }

    @Test
    void lookupSlowerThanDeadlineIsRethrownAndCountedAsFailure() throws Exception {
        // A 50 here against the server's 300 ms sleep for "slow" makes the call miss its deadline.
        Connection connection = keep(new Connection("localhost", serve(new LookupOnly(), null), 50, (String) null, null, null));
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> connection.lookup(request("slow")));
        assertEquals(Status.Code.DEADLINE_EXCEEDED, e.getStatus().getCode());
        assertEquals(1, count(connection, "request." + Connection.FAILED_STATS_KEY));
        assertEquals(1, count(connection, "error"));
    }

    @Test
    void gzipPerRequestOnlyWithBidRequestAndOnEveryCallWithFullCompression() throws Exception {
        // GZIP without the full flag: only requests carrying a bid request should be compressed.
        Connection perRequest = keep(new Connection("localhost", serve(new LookupOnly(), null), 0, (String) null, null, null, null, null, CompressionType.GZIP, false));
        perRequest.lookup(request(""));
        perRequest.lookup(request("bid"));
        perRequest.lookupAsync(request("")).get();
        perRequest.lookupAsync(request("bid")).get();
        // Each call is awaited before the next, so the arrival order is fixed: empty, bid, empty,
        // bid.
        assertEquals(List.of("Lookup=null", "Lookup=gzip", "Lookup=null", "Lookup=gzip"), encodings);

        // The list is shared by every server, so it is emptied before the second connection's
        // calls.
        encodings.clear();
        Connection full = keep(new Connection("localhost", serve(new LookupOnly(), null), 0, (String) null, null, null, 1, MoreExecutors.directExecutor(), CompressionType.GZIP, true));
        full.lookup(request(""));
        full.lookupAsync(request("")).get();
        assertEquals(List.of("Lookup=gzip", "Lookup=gzip"), encodings);
    }

    @Test
    void lookupAsyncRecordsSuccessAndFailureWhenTheFutureCompletes() throws Exception {
        Connection connection = connect(new LookupOnly());
        CountDownLatch recorded = new CountDownLatch(2);
        ListenableFuture<Lookup.LookupResponse> success = connection.lookupAsync(request("async-1"));
        // Listeners on the direct executor run when each future completes; the latch lets the
        // counters be checked only after both have.
        success.addListener(recorded::countDown, MoreExecutors.directExecutor());
        ListenableFuture<Lookup.LookupResponse> failure = connection.lookupAsync(request("fail"));
        failure.addListener(recorded::countDown, MoreExecutors.directExecutor());

        assertEquals("async-1", success.get().getServerId());
        // The server's INTERNAL status reaches the caller wrapped in an ExecutionException.
        assertThrows(ExecutionException.class, failure::get);
        assertTrue(recorded.await(5, TimeUnit.SECONDS));
        assertEquals(1, count(connection, "request.async-1"));
        assertEquals(1, count(connection, "request." + Connection.FAILED_STATS_KEY));
        assertEquals(1, count(connection, "error"));
    }

    @Test
    void reportSendsStatsAppliesServerTimeoutAndStartsCountersAgain() throws Exception {
        Reporting server = new Reporting();
        Connection connection = connect(server);
        AtomicLong shared = new AtomicLong();
        // Handing in our own AtomicLong lets the test see the timeout the server sends back.
        connection.setRequestTimeout(shared);
        // Calling report() directly on a reporter bound to this connection's Metrics avoids
        // waiting for a scheduled report.
        Metrics.MetricReporter reporter = connection.getMetrics().new MetricReporter();

        // The first report becomes reports[0] and sets the timeout to 200 ms before any lookup.
        reporter.report();
        assertEquals(200, shared.get());
        // The 300 ms answer still succeeds but exceeds the 200 ms timeout, so it is counted as one
        // timeout.
        connection.lookup(request("slow-1"));
        connection.lookup(request("fast-1"));
        // The sorted key list below expects no entry for this dotted id.
        connection.lookup(request("dotted.id"));
        assertThrows(StatusRuntimeException.class, () -> connection.lookup(request("fail")));
        // The second report, reports[1], carries this round's stats; the third, reports[2], shows
        // the counters after they start again.
        reporter.report();
        reporter.report();

        Lookup.ClientTelemetry report = server.reports.get(1);
        assertEquals("java-unknown", report.getSdkVersion());
        assertEquals(1, report.getErrorCount());
        // The 200 ms timeout is reported back as 200 in the nanos field.
        assertEquals(200, report.getTimeout().getNanos());
        Lookup.Stats slow = report.getLookupStatsOrThrow("slow-1");
        assertEquals(1, slow.getRequestCount());
        assertEquals(1, slow.getTimeoutCount());
        // Both mean and 95th percentile must be at least 300 since the server slept 300 ms.
        assertTrue(slow.getMeanLatency() >= 300 && slow.getLatency95Percentile() >= 300);
        assertEquals(0, report.getLookupStatsOrThrow("fast-1").getTimeoutCount());
        assertEquals(1, report.getLookupStatsOrThrow(Connection.FAILED_STATS_KEY).getRequestCount());
        assertEquals(List.of("FAILED", "fast-1", "slow-1"), report.getLookupStatsMap().keySet().stream().sorted().toList());

        Lookup.ClientTelemetry next = server.reports.get(2);
        assertEquals(0, next.getErrorCount());
        // slow-1 still has an entry, else getLookupStatsOrThrow would throw, but its counts are
        // back to zero.
        assertEquals(0, next.getLookupStatsOrThrow("slow-1").getRequestCount());
        assertEquals(0, next.getLookupStatsOrThrow("slow-1").getTimeoutCount());
    }

    @Test
    void failedReportIsLoggedNotThrownAndLookupsGoOn() throws Exception {
        Connection connection = connect(new LookupOnly());
        List<String> logged = new CopyOnWriteArrayList<>();
        connection.setLogger(recorder(logged));
        connection.lookup(request("before"));
        // LookupOnly does not implement telemetry, so this report fails and is expected to be
        // logged rather than thrown.
        connection.getMetrics().new MetricReporter().report();
        assertEquals(List.of("error Unable to report stats over grpc"), logged);
        // The failed report leaves the timeout at its starting 0.
        assertEquals(0, connection.getRequestTimeout().get());
        assertEquals("after", connection.lookup(request("after")).getServerId());
    }

    @Test
    void debugLoggerLogsEachReportAndTheShutdown() throws Exception {
        Connection connection = connect(new Reporting());
        List<String> logged = new CopyOnWriteArrayList<>();
        connection.setLogger(recorder(logged));
        connection.getMetrics().new MetricReporter().report();
        connection.close();
        // One debug line for the report and one info line from close().
        assertEquals(2, logged.size());
        assertTrue(logged.get(0).startsWith("debug reportLatency:\n"));
        assertEquals("info Shutting down now, might take up to 5 seconds", logged.get(1));
    }

    @Test
    void closeShutsTheChannelDown() throws Exception {
        // Not kept in the list, because this test closes it itself.
        Connection connection = new Connection("localhost", serve(new LookupOnly(), null), 0, (String) null, null, null);
        connection.lookup(request("open"));
        connection.close();
        // Being terminated straight after close() shows close() waits for the channel to finish.
        assertTrue(connection.getChannel().isTerminated());
        assertThrows(StatusRuntimeException.class, () -> connection.lookup(request("closed")));
    }

    @Test
    void implBaseServesBothMethodsAndAnswersUnimplementedForTheOthers() throws Exception {
        Connection reporting = connect(new Reporting());
        // A future stub on the connection's own channel reads Reporting's reply directly.
        Lookup.TelemetryConfig config = MediaguardGrpc.newFutureStub(reporting.getChannel()).telemetry(Lookup.ClientTelemetry.getDefaultInstance()).get();
        assertEquals(200_000_000, config.getTimeout().getNanos());
        assertEquals(10, config.getInterval().getSeconds());

        // An implementation base with no overrides answers every method with UNIMPLEMENTED.
        Connection empty = connect(new MediaguardGrpc.MediaguardImplBase() {});
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> empty.lookup(request("x")));
        assertEquals(Status.Code.UNIMPLEMENTED, e.getStatus().getCode());
    }
}
