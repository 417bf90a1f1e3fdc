/*
 * Collects the counters and latency histograms that Connection.record fills, and ships them to the
 * server on a fixed schedule. start schedules MetricReporter.report on a single-thread scheduler.
 * Each run builds a ClientTelemetry message from the registry, zeroing counters as it reads them,
 * and sends it over Connection's channel. It then writes the timeout from the server's reply into
 * Connection's shared AtomicLong, which in turn drives timeout counting. stop shuts the scheduler
 * down and should come before the channel closes.
 */
package com.lansatix.mediaguard;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.lansatix.mediaguard.proto.Lookup;
import com.lansatix.mediaguard.proto.MediaguardGrpc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

class Metrics {

    private Logger logger;
    /**
     * Read by start to set the schedule; report overwrites it from the server's reply.
     */
    long metricsIntervalSeconds = 10;
    private MetricReporter reporter;
    /**
     * Supplies the shared request-timeout AtomicLong that report sends and overwrites.
     */
    private final Connection connection;
    private final String clientVersion;
    /**
     * A single thread means reports never overlap one another.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written by Connection.record on request threads and drained by the reporter thread.
     */
    private final MetricRegistry registry = new MetricRegistry();
    private MediaguardGrpc.MediaguardBlockingStub stub;

    public Metrics(Connection connection, String clientVersion, Logger log) {
        this.clientVersion = clientVersion;
        this.connection = connection;
        logger = log;
        stub = MediaguardGrpc.newBlockingStub(connection.getChannel());
    }

    /**
     * The null check on reporter means repeated calls schedule only once; the first report runs
     * one full interval after start.
     */
    public synchronized void start() {
        if (reporter == null) {
            reporter = new MetricReporter();
            scheduler.scheduleAtFixedRate(reporter::report, metricsIntervalSeconds, metricsIntervalSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Waits up to 5 seconds for a running report, then interrupts it; start does not reschedule
     * afterwards, because reporter stays set.
     */
    public synchronized void stop() {
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
    }

    public MetricRegistry getRegistry() {
        return registry;
    }

    public void setLogger(Logger log) {
        this.logger = log;
    }

    private boolean isLoggingEnabled() {
        return logger != null && logger.isDebugEnabled();
    }

    void setStub(MediaguardGrpc.MediaguardBlockingStub stub) {
        this.stub = stub;
    }

    @FunctionalInterface
    interface MetricReporterAction {
        void report();
    }

    public class MetricReporter implements MetricReporterAction {

        @Override
        public void report() {
            Lookup.ClientTelemetry.Builder crb = Lookup.ClientTelemetry.newBuilder();
            // Example: version "1.2.3" becomes "java-1_2_3", and "unknown" becomes "java-unknown".
            crb.setSdkVersion("java-" + clientVersion.replace(".", "_"));
            // The error key has no dot, so the loop below skips it and it is read here as a single
            // total.
            Counter errCnt = registry.counter("error");
            crb.setErrorCount(errCnt.getCount());
            // Counters have no reset, so subtracting the current count zeroes this one for the
            // next interval.
            errCnt.dec(errCnt.getCount());

            registry.getMetrics().forEach((key, value) -> {
                // Example: "request.srv1" splits into metric "request" and server "srv1"; a server
                // id containing a dot yields more parts and is skipped.
                String[] split = key.split("\\.");
                if (split.length != 2) {
                    // cannot parse, ignore
                    return;
                }
                String metric = split[0];
                String server = split[1];
            
                Lookup.Stats.Builder row;

                // Request, timeout and latency keys for one server arrive separately, so each
                // merges into the existing row for that server.
                if (crb.containsLookupStats(server)) {
                    row = crb.getLookupStatsOrThrow(server).toBuilder();
                } else {
                    row = Lookup.Stats.newBuilder();
                }

                if (value instanceof Counter) {
                    // Each counter is read and then zeroed, so every report carries only the
                    // counts since the previous report.
                    long valCount = ((Counter) value).getCount();
                    ((Counter) value).dec(valCount);
                    switch (metric) {
                        case "request":
                            row.setRequestCount(valCount);
                            break;
                        case "timeout":
                            row.setTimeoutCount(valCount);
                            break;
                    }
                } else if (value instanceof Histogram) {
                    // The histogram is not cleared, so mean and 95th percentile come from whatever
                    // samples its reservoir currently keeps, not only this interval's.
                    Snapshot s = ((Histogram) value).getSnapshot();
                    row.setMeanLatency(s.getMean());
                    row.setLatency95Percentile(s.get95thPercentile());
                }

                crb.putLookupStats(server, row.build());

            });
            // The shared timeout value is truncated to int and placed in the nanos field of the
            // telemetry timeout.
            crb.setTimeout(crb.getTimeoutBuilder().setNanos((int) connection.getRequestTimeout().get()).build());
            final Lookup.ClientTelemetry clientReport = crb.build();

            try {

                Lookup.TelemetryConfig telemetryConfig = stub.telemetry(clientReport);
            	// Example: a reply of 50,000,000 nanos gives 50, which Connection.record then uses
            	// as its millisecond timeout threshold.
            	long newTimeout = telemetryConfig.getTimeout().getNanos()/1000000;
            	connection.getRequestTimeout().set(newTimeout);
                metricsIntervalSeconds = telemetryConfig.getInterval().getSeconds();

		if (isLoggingEnabled()) {
                   logger.debug("reportLatency:\n" + clientReport);
		}
            } catch (Exception e) {
               // Exceptions are caught here, because one escaping a scheduleAtFixedRate task would
               // cancel all later runs.
               if (isLoggingEnabled()) {
         	 	logger.error("Unable to report stats over grpc", e);
	       }
            }
        }
    }
}
