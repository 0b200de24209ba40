/*
 * Defines the client and server bindings for a single unary LocateIp call that takes a
 * LocateIpRequest and returns a LocateIpResponse. The method descriptor and the service descriptor
 * are each built lazily, once, under a lock on this class. Stubs and the server base class always
 * fetch them through getLocateIpMethod and getServiceDescriptor. Clients get an async, blocking or
 * future stub from the three factory methods. Servers extend LocateIpServiceImplBase and override
 * locateIp; bindService then routes incoming calls through MethodHandlers by a numeric method id.
 * Schema lookups go through descriptor suppliers that read the Locateip file descriptor.
 */
package net.dratenix.geoip.protobuf;

@io.grpc.stub.annotations.GrpcGenerated
public final class LocateIpServiceGrpc {

  private LocateIpServiceGrpc() {}

  /**
   * Used both in the method's full name (service name, a slash, then LocateIp) and when building
   * the service descriptor, so client and server must agree on it for calls to match.
   */
  public static final java.lang.String SERVICE_NAME = "locateip.LocateIpService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<net.dratenix.geoip.protobuf.LocateIpRequest,
      net.dratenix.geoip.protobuf.LocateIpResponse> getLocateIpMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "LocateIp",
      requestType = net.dratenix.geoip.protobuf.LocateIpRequest.class,
      responseType = net.dratenix.geoip.protobuf.LocateIpResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<net.dratenix.geoip.protobuf.LocateIpRequest,
      net.dratenix.geoip.protobuf.LocateIpResponse> getLocateIpMethod() {
    // Double-checked locking: the volatile field is read into a local once, so the fast path takes
    // no lock. The re-check inside the synchronized block ensures only one thread builds the
    // descriptor, and the volatile write publishes the fully built object to other threads.
    io.grpc.MethodDescriptor<net.dratenix.geoip.protobuf.LocateIpRequest, net.dratenix.geoip.protobuf.LocateIpResponse> getLocateIpMethod;
    if ((getLocateIpMethod = LocateIpServiceGrpc.getLocateIpMethod) == null) {
      synchronized (LocateIpServiceGrpc.class) {
        if ((getLocateIpMethod = LocateIpServiceGrpc.getLocateIpMethod) == null) {
          // Marshallers come from the default message instances, so requests and responses travel
          // as protobuf. The schema descriptor supplier lets reflection-based tools find this
          // method's definition by the name "LocateIp".
          LocateIpServiceGrpc.getLocateIpMethod = getLocateIpMethod =
              io.grpc.MethodDescriptor.<net.dratenix.geoip.protobuf.LocateIpRequest, net.dratenix.geoip.protobuf.LocateIpResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "LocateIp"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  net.dratenix.geoip.protobuf.LocateIpRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  net.dratenix.geoip.protobuf.LocateIpResponse.getDefaultInstance()))
              .setSchemaDescriptor(new LocateIpServiceMethodDescriptorSupplier("LocateIp"))
              .build();
        }
      }
    }
    return getLocateIpMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static LocateIpServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory is handed to the library, which calls it with the channel and default
    // call options to create the first stub.
    io.grpc.stub.AbstractStub.StubFactory<LocateIpServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LocateIpServiceStub>() {
        @java.lang.Override
        public LocateIpServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new LocateIpServiceStub(channel, callOptions);
        }
      };
    return LocateIpServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static LocateIpServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<LocateIpServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LocateIpServiceBlockingStub>() {
        @java.lang.Override
        public LocateIpServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new LocateIpServiceBlockingStub(channel, callOptions);
        }
      };
    return LocateIpServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary and streaming output calls on the service
   */
  public static LocateIpServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<LocateIpServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<LocateIpServiceFutureStub>() {
        @java.lang.Override
        public LocateIpServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new LocateIpServiceFutureStub(channel, callOptions);
        }
      };
    return LocateIpServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Base class for the server implementation of the service LocateIpService.
   */
  public static abstract class LocateIpServiceImplBase
      implements io.grpc.BindableService {

    /**
     * <pre>
     * Unary operation
     * </pre>
     */
    public void locateIp(net.dratenix.geoip.protobuf.LocateIpRequest request,
        io.grpc.stub.StreamObserver<net.dratenix.geoip.protobuf.LocateIpResponse> responseObserver) {
      // Runs when a subclass does not override locateIp: the call fails with an UNIMPLEMENTED
      // status rather than never completing.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getLocateIpMethod(), responseObserver);
    }

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // The single method is registered with a handler carrying METHODID_LOCATE_IP, which
      // MethodHandlers.invoke uses to dispatch back to this instance's locateIp. Because the
      // method is final, subclasses cannot change this wiring.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getLocateIpMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                net.dratenix.geoip.protobuf.LocateIpRequest,
                net.dratenix.geoip.protobuf.LocateIpResponse>(
                  this, METHODID_LOCATE_IP)))
          .build();
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service LocateIpService.
   */
  public static final class LocateIpServiceStub
      extends io.grpc.stub.AbstractAsyncStub<LocateIpServiceStub> {
    private LocateIpServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the library when a stub is copied with new call options, such as a deadline, so
     * each copy keeps this concrete stub type.
     */
    @java.lang.Override
    protected LocateIpServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LocateIpServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Unary operation
     * </pre>
     */
    public void locateIp(net.dratenix.geoip.protobuf.LocateIpRequest request,
        io.grpc.stub.StreamObserver<net.dratenix.geoip.protobuf.LocateIpResponse> responseObserver) {
      // Starts the call on a new ClientCall and returns at once; the response or error arrives
      // later through responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getLocateIpMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service LocateIpService.
   */
  public static final class LocateIpServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<LocateIpServiceBlockingStub> {
    private LocateIpServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LocateIpServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LocateIpServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Unary operation
     * </pre>
     */
    public net.dratenix.geoip.protobuf.LocateIpResponse locateIp(net.dratenix.geoip.protobuf.LocateIpRequest request) {
      // Blocks the calling thread until the server replies; a failed call surfaces here as a
      // thrown StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getLocateIpMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service LocateIpService.
   */
  public static final class LocateIpServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<LocateIpServiceFutureStub> {
    private LocateIpServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected LocateIpServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new LocateIpServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Unary operation
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<net.dratenix.geoip.protobuf.LocateIpResponse> locateIp(
        net.dratenix.geoip.protobuf.LocateIpRequest request) {
      // Returns immediately with a future that completes with the response, or fails with the
      // call's error status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getLocateIpMethod(), getCallOptions()), request);
    }
  }

  /**
   * Id that MethodHandlers uses to pick the service method to invoke. It is the only id, so any
   * other value falls into the AssertionError branches.
   */
  private static final int METHODID_LOCATE_IP = 0;

  /**
   * Implements all four handler shapes so one class can serve any method kind, but only the unary
   * invoke has a real case.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final LocateIpServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(LocateIpServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold because bindService pairs this id only with the LocateIp method
      // descriptor, whose marshallers produce exactly these request and response types.
      switch (methodId) {
        case METHODID_LOCATE_IP:
          serviceImpl.locateIp((net.dratenix.geoip.protobuf.LocateIpRequest) request,
              (io.grpc.stub.StreamObserver<net.dratenix.geoip.protobuf.LocateIpResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // There is no streaming method here, so this overload has no case and always throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies protobuf reflection data: the file descriptor from Locateip, and the service found in
   * it by name. If this name does not match the schema, the lookup yields null.
   */
  private static abstract class LocateIpServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    LocateIpServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return net.dratenix.geoip.protobuf.Locateip.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("LocateIpService");
    }
  }

  private static final class LocateIpServiceFileDescriptorSupplier
      extends LocateIpServiceBaseDescriptorSupplier {
    LocateIpServiceFileDescriptorSupplier() {}
  }

  private static final class LocateIpServiceMethodDescriptorSupplier
      extends LocateIpServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    LocateIpServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks up the method by its stored name on every call, so the name passed in
      // getLocateIpMethod must match the schema's method name.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Uses the same double-checked locking as getLocateIpMethod. Building this descriptor calls
    // getLocateIpMethod while already holding the class lock, which works because Java monitors
    // are reentrant.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (LocateIpServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new LocateIpServiceFileDescriptorSupplier())
              .addMethod(getLocateIpMethod())
              .build();
        }
      }
    }
    return result;
  }
}
