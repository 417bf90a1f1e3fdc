/*
 * Provides the client and server wiring for a service with two unary calls, Lookup and Telemetry,
 * whose requests and responses are protobuf messages nested in Lookup. Each method descriptor is
 * built lazily on first use and then shared by the three client stub kinds (callback, blocking and
 * ListenableFuture) and by the server base class, so both sides use the same full names and
 * marshallers. A server overrides lookup and telemetry in a MediaguardImplBase subclass, and
 * bindService routes each incoming call through MethodHandlers, which dispatches on an integer
 * method id. getServiceDescriptor groups both descriptors under SERVICE_NAME and attaches the
 * protobuf file schema.
 */
package com.lansatix.mediaguard.proto;

@io.grpc.stub.annotations.GrpcGenerated
public final class MediaguardGrpc {

  /**
   * Only static members are used, so the private constructor stops instantiation.
   */
  private MediaguardGrpc() {}

  /**
   * Prefix of every full method name, e.g. "lansatix.Mediaguard/Lookup"; client and server must
   * agree on it exactly or calls fail as unimplemented.
   */
  public static final String SERVICE_NAME = "lansatix.Mediaguard";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<Lookup.LookupRequest,
      Lookup.LookupResponse> getLookupMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Lookup",
      requestType = Lookup.LookupRequest.class,
      responseType = Lookup.LookupResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Lookup.LookupRequest,
      Lookup.LookupResponse> getLookupMethod() {
    // Reading the volatile field into a local means the usual path costs one volatile read. The
    // second check inside the class lock stops two racing threads from each building a descriptor,
    // so every caller gets the same instance.
    io.grpc.MethodDescriptor<Lookup.LookupRequest, Lookup.LookupResponse> getLookupMethod;
    if ((getLookupMethod = MediaguardGrpc.getLookupMethod) == null) {
      synchronized (MediaguardGrpc.class) {
        if ((getLookupMethod = MediaguardGrpc.getLookupMethod) == null) {
          // Both the static field and the local are assigned so this first caller returns the new
          // descriptor without reading the field again. The default instances act as prototypes
          // that the marshallers parse incoming bytes into. The supplier name "Lookup" must match
          // the proto method name, because getMethodDescriptor finds the method by that string.
          MediaguardGrpc.getLookupMethod = getLookupMethod =
              io.grpc.MethodDescriptor.<Lookup.LookupRequest, Lookup.LookupResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Lookup"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Lookup.LookupRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Lookup.LookupResponse.getDefaultInstance()))
              .setSchemaDescriptor(new MediaguardMethodDescriptorSupplier("Lookup"))
              .build();
        }
      }
    }
    return getLookupMethod;
  }

  private static volatile io.grpc.MethodDescriptor<Lookup.ClientTelemetry,
      Lookup.TelemetryConfig> getTelemetryMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Telemetry",
      requestType = Lookup.ClientTelemetry.class,
      responseType = Lookup.TelemetryConfig.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Lookup.ClientTelemetry,
      Lookup.TelemetryConfig> getTelemetryMethod() {
    // Uses the same lazy, double-checked pattern as getLookupMethod, and the same class lock, for
    // the Telemetry descriptor.
    io.grpc.MethodDescriptor<Lookup.ClientTelemetry, Lookup.TelemetryConfig> getTelemetryMethod;
    if ((getTelemetryMethod = MediaguardGrpc.getTelemetryMethod) == null) {
      synchronized (MediaguardGrpc.class) {
        if ((getTelemetryMethod = MediaguardGrpc.getTelemetryMethod) == null) {
          MediaguardGrpc.getTelemetryMethod = getTelemetryMethod =
              io.grpc.MethodDescriptor.<Lookup.ClientTelemetry, Lookup.TelemetryConfig>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Telemetry"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Lookup.ClientTelemetry.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Lookup.TelemetryConfig.getDefaultInstance()))
              .setSchemaDescriptor(new MediaguardMethodDescriptorSupplier("Telemetry"))
              .build();
        }
      }
    }
    return getTelemetryMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static MediaguardStub newStub(io.grpc.Channel channel) {
    // The factory lets the stub base class construct the concrete stub type. Copies made later
    // with new call options go through the build override instead.
    io.grpc.stub.AbstractStub.StubFactory<MediaguardStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MediaguardStub>() {
        @Override
        public MediaguardStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new MediaguardStub(channel, callOptions);
        }
      };
    return MediaguardStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static MediaguardBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<MediaguardBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MediaguardBlockingStub>() {
        @Override
        public MediaguardBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new MediaguardBlockingStub(channel, callOptions);
        }
      };
    return MediaguardBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static MediaguardFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<MediaguardFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<MediaguardFutureStub>() {
        @Override
        public MediaguardFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new MediaguardFutureStub(channel, callOptions);
        }
      };
    return MediaguardFutureStub.newStub(factory, channel);
  }

  /**
   * Each default handler fails the call with UNIMPLEMENTED status, so a subclass only needs to
   * override the calls it serves.
   */
  public static abstract class MediaguardImplBase implements io.grpc.BindableService {

    public void lookup(Lookup.LookupRequest request,
        io.grpc.stub.StreamObserver<Lookup.LookupResponse> responseObserver) {
      // The call is answered through the observer with UNIMPLEMENTED status rather than an
      // exception.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getLookupMethod(), responseObserver);
    }

    public void telemetry(Lookup.ClientTelemetry request,
        io.grpc.stub.StreamObserver<Lookup.TelemetryConfig> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getTelemetryMethod(), responseObserver);
    }

    /**
     * Because bindService is final, subclasses cannot change the routing. Each descriptor is
     * paired with a MethodHandlers carrying that method's id, and the id must match a case in
     * MethodHandlers.invoke or the call ends in AssertionError.
     */
    @Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getLookupMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Lookup.LookupRequest,
                Lookup.LookupResponse>(
                  this, METHODID_LOOKUP)))
          .addMethod(
            getTelemetryMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Lookup.ClientTelemetry,
                Lookup.TelemetryConfig>(
                  this, METHODID_TELEMETRY)))
          .build();
    }
  }

  /**
   * The caller gets results through StreamObserver callbacks; these calls never block the calling
   * thread.
   */
  public static final class MediaguardStub extends io.grpc.stub.AbstractAsyncStub<MediaguardStub> {
    private MediaguardStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected MediaguardStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new MediaguardStub(channel, callOptions);
    }

    public void lookup(Lookup.LookupRequest request,
        io.grpc.stub.StreamObserver<Lookup.LookupResponse> responseObserver) {
      // Each invocation opens a fresh ClientCall on the channel, so any deadline or other options
      // set on this stub copy apply to that one call.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getLookupMethod(), getCallOptions()), request, responseObserver);
    }

    public void telemetry(Lookup.ClientTelemetry request,
        io.grpc.stub.StreamObserver<Lookup.TelemetryConfig> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getTelemetryMethod(), getCallOptions()), request, responseObserver);
    }
  }

  public static final class MediaguardBlockingStub extends io.grpc.stub.AbstractBlockingStub<MediaguardBlockingStub> {
    private MediaguardBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected MediaguardBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new MediaguardBlockingStub(channel, callOptions);
    }

    /**
     * The calling thread blocks until the response arrives. A failed call is thrown as a
     * StatusRuntimeException carrying the server's status.
     */
    public Lookup.LookupResponse lookup(Lookup.LookupRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getLookupMethod(), getCallOptions(), request);
    }

    public Lookup.TelemetryConfig telemetry(Lookup.ClientTelemetry request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getTelemetryMethod(), getCallOptions(), request);
    }
  }

  public static final class MediaguardFutureStub extends io.grpc.stub.AbstractFutureStub<MediaguardFutureStub> {
    private MediaguardFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected MediaguardFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new MediaguardFutureStub(channel, callOptions);
    }

    /**
     * Returns at once. The future completes with the response, or fails with the call's status.
     */
    public com.google.common.util.concurrent.ListenableFuture<Lookup.LookupResponse> lookup(
        Lookup.LookupRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getLookupMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<Lookup.TelemetryConfig> telemetry(
        Lookup.ClientTelemetry request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getTelemetryMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids join bindService to the dispatch switch; each must be unique and have a matching
   * case.
   */
  private static final int METHODID_LOOKUP = 0;
  private static final int METHODID_TELEMETRY = 1;

  /**
   * It implements all four call-shape interfaces, but bindService only registers it as a unary
   * method.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final MediaguardImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(MediaguardImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The casts are sound because bindService pairs each id with the descriptor of the same
      // request and response types. Given that pairing, the default branch is never reached.
      switch (methodId) {
        case METHODID_LOOKUP:
          serviceImpl.lookup((Lookup.LookupRequest) request,
              (io.grpc.stub.StreamObserver<Lookup.LookupResponse>) responseObserver);
          break;
        case METHODID_TELEMETRY:
          serviceImpl.telemetry((Lookup.ClientTelemetry) request,
              (io.grpc.stub.StreamObserver<Lookup.TelemetryConfig>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The service has no streaming methods, so every id falls to the default branch. This
      // overload is only reached if a streaming handler were bound.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Links the gRPC descriptors to the protobuf schema held by Lookup.getDescriptor().
   */
  private static abstract class MediaguardBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    MediaguardBaseDescriptorSupplier() {}

    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return Lookup.getDescriptor();
    }

    @Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName takes the short name inside the proto file ("Mediaguard"), not the
      // package-qualified SERVICE_NAME "lansatix.Mediaguard".
      return getFileDescriptor().findServiceByName("Mediaguard");
    }
  }

  private static final class MediaguardFileDescriptorSupplier
      extends MediaguardBaseDescriptorSupplier {
    MediaguardFileDescriptorSupplier() {}
  }

  /**
   * Each method descriptor gets its own supplier, which resolves its proto method by name under
   * the Mediaguard service.
   */
  private static final class MediaguardMethodDescriptorSupplier
      extends MediaguardBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    MediaguardMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // If methodName does not match a method in the proto, findMethodByName returns null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Uses the same volatile, double-checked pattern as the method getters. Building here calls
    // getLookupMethod and getTelemetryMethod, which take the same class lock again; Java locks are
    // reentrant, so this thread does not deadlock.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (MediaguardGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // The descriptor lists exactly the two methods that bindService registers, and
          // bindService builds its definition from this descriptor.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new MediaguardFileDescriptorSupplier())
              .addMethod(getLookupMethod())
              .addMethod(getTelemetryMethod())
              .build();
        }
      }
    }
    return result;
  }
}
