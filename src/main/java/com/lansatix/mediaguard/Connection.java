/*
 * Wraps a gRPC channel to the Mediaguard service and offers blocking and future-based lookups,
 * recording per-server request, timeout, latency and error metrics into the registry owned by a
 * Metrics instance. Every constructor funnels into the stream-based one, which builds the channel,
 * then Metrics (which reads the channel back through getChannel), then the stubs, and finally
 * starts periodic telemetry reporting. Compression is either applied to every call through the
 * stored stubs or, when full-payload compression is off, chosen per call. The requestTimeout
 * AtomicLong is shared with Metrics, which overwrites it from telemetry replies, and close shuts
 * down metrics, channel and event loop group in that order.
 */
package com.lansatix.mediaguard;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.lansatix.mediaguard.proto.Lookup;
import com.lansatix.mediaguard.proto.MediaguardGrpc;

import io.grpc.ManagedChannel;
import io.grpc.internal.DnsNameResolverProvider;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NegotiationType;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioSocketChannel;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;

public class Connection {

    /**
     * Null until setLogger is called, so Metrics is built with a null logger and debug logging is
     * off by default.
     */
    private Logger logger = null;
    private MediaguardGrpc.MediaguardBlockingStub stub;
    private MediaguardGrpc.MediaguardFutureStub asyncStub;
    /**
     * Threshold in milliseconds that record compares each request time against to count timeouts;
     * 0 disables timeout counting. Metrics reads and overwrites this same object after each
     * telemetry reply.
     */
    private AtomicLong requestTimeout = new AtomicLong();
    /**
     * Deadline for blocking lookups; zero or negative means those calls run without a deadline.
     */
    private final long timeoutMs;
    private final Metrics metrics;
    private final ManagedChannel channel;
    private NioEventLoopGroup elg;
    private final CompressionType compressionType;
    private final boolean enableFullPayloadCompression;
    /**
     * Server key for failed calls, because a failure has no response to supply a server id.
     */
    static final String FAILED_STATS_KEY = "FAILED";

    /**
     * Null parallelism gives one event-loop thread per available processor, a null executor keeps
     * gRPC's default one, and null certificate streams lead to a plaintext channel.
     */
    public Connection(String host, int port, long rpcTimeoutMs, InputStream rootCrt, InputStream clientCrt, InputStream clientKey, Integer parallelism, Executor executor, CompressionType compressionType, boolean enableFullPayloadCompression) {
        timeoutMs = rpcTimeoutMs;
        String version = getClientVersion();
        // The channel must exist before Metrics is built, because the Metrics constructor calls
        // getChannel on this still-unfinished instance to create its telemetry stub.
        channel = createManagedChannel(host, port, rootCrt, clientCrt, clientKey, parallelism, executor);
        metrics = new Metrics(this, version, logger);
        stub = MediaguardGrpc.newBlockingStub(channel);
        asyncStub = MediaguardGrpc.newFutureStub(channel);
        // Full-payload compression needs a codec, so NONE together with true is rejected with
        // IllegalArgumentException.
        if (compressionType == CompressionType.NONE && enableFullPayloadCompression) throw new IllegalArgumentException("A compressionType must be specified in order to enable full payload compression");
        if (compressionType != CompressionType.NONE && enableFullPayloadCompression) {
            // The codec name comes from the enum, so GZIP becomes "gzip", the name of gRPC's
            // built-in gzip compressor.
            stub = stub.withCompression(compressionType.name().toLowerCase());
            asyncStub = asyncStub.withCompression(compressionType.name().toLowerCase());
        }
        this.compressionType = compressionType;
        this.enableFullPayloadCompression = enableFullPayloadCompression;
        // Started last, so the first report, due one interval later, finds every field set.
        metrics.start();
    }

    /**
     * Path-based overloads open each file through toInputStream; a null or empty path means that
     * certificate or key is not used.
     */
    public Connection(String host, int port, long rpcTimeoutMs, String rootCertPath, String clientCrtPath, String clientKeyPath, Integer parallelism, Executor executor) {
        this(host, port, rpcTimeoutMs, toInputStream(rootCertPath), toInputStream(clientCrtPath), toInputStream(clientKeyPath), parallelism, executor, CompressionType.NONE, false);
    }

    public Connection(String host, int port, long rpcTimeoutMs, InputStream rootCrt, InputStream clientCrt, InputStream clientKey) {
        this(host, port, rpcTimeoutMs, rootCrt, clientCrt, clientKey, null, null, CompressionType.NONE, false);
    }

    public Connection(String host, int port, long rpcTimeoutMs, String rootCertPath, String clientCrtPath, String clientKeyPath) {
        this(host, port, rpcTimeoutMs, toInputStream(rootCertPath), toInputStream(clientCrtPath), toInputStream(clientKeyPath), null, null, CompressionType.NONE, false);
    }

    public Connection(String host, int port, long rpcTimeoutMs, String rootCertPath, String clientCrtPath, String clientKeyPath, Integer parallelism) {
        this(host, port, rpcTimeoutMs, toInputStream(rootCertPath), toInputStream(clientCrtPath), toInputStream(clientKeyPath), parallelism, null, CompressionType.NONE, false);          
    }

    public Connection(String host, int port, long rpcTimeoutMs, String rootCertPath, String clientCrtPath, String clientKeyPath, Executor executor) {
        this(host, port, rpcTimeoutMs, toInputStream(rootCertPath), toInputStream(clientCrtPath), toInputStream(clientKeyPath), null, executor, CompressionType.NONE, false);          
    }

    public Connection(String host, int port, long rpcTimeoutMs, String rootCertPath, String clientCrtPath, String clientKeyPath, Integer parallelism, Executor executor, CompressionType compressionType, boolean enableFullPayloadCompression) {
        this(host, port, rpcTimeoutMs, toInputStream(rootCertPath), toInputStream(clientCrtPath), toInputStream(clientKeyPath), parallelism, executor, compressionType, enableFullPayloadCompression);          
    }
    

    /**
     * TLS is chosen when a root certificate is given or when both client certificate and key are
     * given. For example, a root certificate alone gives server-authenticated TLS, a client
     * certificate without its key is ignored, and no streams at all give plaintext.
     */
    private ManagedChannel createManagedChannel(String host, int port,
            InputStream rootCrt,
            InputStream clientCrt,
            InputStream clientKey,
            Integer parallelism, Executor executor) {
         
        SslContextBuilder builder = GrpcSslContexts.forClient();

        boolean secure = false;
        if (rootCrt != null) {
            builder.trustManager(rootCrt);
            secure = true;
        }

        if (clientCrt != null && clientKey != null) {
            builder.keyManager(clientCrt, clientKey);
            secure = true;
        }

        final NettyChannelBuilder channelBuilder = NettyChannelBuilder.forAddress(host, port);

        if (secure) {
            try {
                channelBuilder.negotiationType(NegotiationType.TLS).sslContext(
                        builder.build()
                );
            } catch (SSLException e) {
                // The SSLException from building the context is rethrown unchecked, so
                // constructors need not declare it.
                throw new RuntimeException(e);
            }
        } else {
            channelBuilder.usePlaintext();
        }

        // The true flag makes the event-loop threads daemons, so they do not keep the JVM alive.
        final DefaultThreadFactory threadFactory = new DefaultThreadFactory("mediaguard-grpc-elg", true);

        // The group is kept in elg because close has to shut it down separately from the channel.
        if (parallelism == null) {
            elg = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors(),
                    threadFactory);
        } else {
            elg = new NioEventLoopGroup(parallelism, threadFactory);
        }

        channelBuilder.channelType(NioSocketChannel.class);
        channelBuilder.eventLoopGroup(elg);

        // DNS resolution with round_robin spreads calls across every address the host name
        // resolves to, instead of using only the first.
        channelBuilder.nameResolverFactory(new DnsNameResolverProvider());
        channelBuilder.defaultLoadBalancingPolicy("round_robin");

        if (executor != null) {
            channelBuilder.executor(executor);
        }

        return channelBuilder.build();
    }

    private String getClientVersion() {
        // Read from the package's Implementation-Version manifest attribute; "unknown" is used
        // when none is present.
        String version = getClass().getPackage().getImplementationVersion();
        if (version != null) {
            return version;
        }
        return "unknown";
    }

    /**
     * A null or empty path maps to null, which createManagedChannel treats as not configured; a
     * file that cannot be opened raises UncheckedIOException.
     */
    private static InputStream toInputStream(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            return Files.newInputStream(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean isLoggingEnabled() {
        return logger != null && logger.isDebugEnabled();
    }

    /**
     * Metric keys have the form "<metric>.<server>" so Metrics can split them back per server; the
     * error counter has no server suffix and is reported as one total.
     */
    private void record(long start, boolean failed, String server) {
        long requestTime = System.currentTimeMillis() - start;
        MetricRegistry registry = metrics.getRegistry();
        Counter request = registry.counter("request." + server);
        request.inc(1);
        // Example: with requestTimeout at 50 and a call taking 80 ms, timeout.<server> is
        // incremented, even though the call itself succeeded.
        if (requestTimeout.get() > 0 && requestTime > requestTimeout.get()) {
            Counter timeout = registry.counter("timeout." + server);
            timeout.inc(1);
        }
        // Latency is stored in milliseconds, the same unit as the timeout check above.
        Histogram latency = registry.histogram("latency." + server);
        latency.update(requestTime);
        // A failed call therefore counts under both request.FAILED and error.
        if (failed) {
            Counter error = registry.counter("error");
            error.inc(1);
        }
    }

    public Lookup.LookupResponse lookup(Lookup.LookupRequest req) {
        long start = System.currentTimeMillis();
        Lookup.LookupResponse response;
        try {
            MediaguardGrpc.MediaguardBlockingStub lookupStub = stub;
            // With full-payload compression off, only requests carrying a non-empty raw bid
            // request get a compressed stub and the rest go uncompressed; with it on, stub was
            // already compressed in the constructor.
            if (compressionType != CompressionType.NONE && !enableFullPayloadCompression) {
                if (!req.getRawBidRequest().isEmpty()) {
                    lookupStub = stub.withCompression(compressionType.name().toLowerCase());
                }
            }
            if (timeoutMs > 0) {
                response = lookupStub.withDeadlineAfter(timeoutMs, TimeUnit.MILLISECONDS).lookup(req);
            } else {
                response = lookupStub.lookup(req);
            }
        } catch (Exception e) {
            record(start, true, FAILED_STATS_KEY);
            throw e;
        }

        // Recorded outside the try, so an exception thrown by record is not counted as a failed
        // lookup as well.
        record(start, false, response.getServerId());

        return response;
    }

    public ListenableFuture<Lookup.LookupResponse> lookupAsync(Lookup.LookupRequest req) {
        final long start = System.currentTimeMillis();
        try {
            MediaguardGrpc.MediaguardFutureStub lookupStub = asyncStub;
            if (compressionType != CompressionType.NONE && !enableFullPayloadCompression) {
                if (!req.getRawBidRequest().isEmpty()) {
                    lookupStub = asyncStub.withCompression(compressionType.name().toLowerCase());
                }
            }
            // The call starts here; this method does not wait for the response.
            final ListenableFuture<Lookup.LookupResponse> future = lookupStub.lookup(req);
            // Callbacks run on directExecutor, that is, on whichever thread completes the future,
            // so record must stay cheap and safe to call from several threads at once.
            Futures.addCallback(future, new FutureCallback<Lookup.LookupResponse>() {
                @Override
                public void onFailure(Throwable t) {
                    record(start, true, FAILED_STATS_KEY);
                }

                @Override
                public void onSuccess(Lookup.LookupResponse result) {
                    record(start, false, result.getServerId());
                }
            }, MoreExecutors.directExecutor());

            return future;
        } catch (Exception e) {
            record(start, true, FAILED_STATS_KEY);
            throw e;
        }
    }

    /**
     * The telemetry scheduler is stopped first, so no report runs while the channel shuts down;
     * the nested finally blocks still shut down the channel and the event loop group if an earlier
     * step throws.
     */
    public void close() {
        if (isLoggingEnabled()) {
            logger.info("Shutting down now, might take up to 5 seconds");
        }
        try {
            metrics.stop();
        } finally {
            try {
                // Waits up to 5 seconds for in-flight calls; an interrupt is rethrown as
                // RuntimeException, and the finally below still shuts down the event loop group.
                channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                // The channel does not own the event loop group it was given.
                elg.shutdownGracefully();
            }
        }
    }

    Metrics getMetrics() {
        return metrics;
    }

    /**
     * Replaces the shared object, not its value; Metrics fetches it through getRequestTimeout on
     * every report, so it uses the new object from then on.
     */
    public void setRequestTimeout(AtomicLong rto) {
        this.requestTimeout = rto;
    }
    
    public AtomicLong getRequestTimeout() {
    	return requestTimeout;
    }

    /**
     * Also forwards the logger to Metrics, whose logger has been null since construction.
     */
    public void setLogger(Logger log) {
        logger = log;
        metrics.setLogger(log);
    }

    /**
     * A stub set here replaces the one that may have been compressed in the constructor.
     */
    void setStub(MediaguardGrpc.MediaguardBlockingStub stub) {
        this.stub = stub;
    }

    void setAsyncStub(MediaguardGrpc.MediaguardFutureStub stub) {
        this.asyncStub = stub;
    }

    /**
     * Metrics uses this to send telemetry over the same channel as the lookups.
     */
    public ManagedChannel getChannel() {
        return channel;
    }
    
    
}
