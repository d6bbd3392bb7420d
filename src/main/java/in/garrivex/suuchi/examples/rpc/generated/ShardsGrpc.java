/*
 * Defines the client and server wiring for a service named Shards with one unary method, Info,
 * which takes one ShardInfoRequest and returns one ShardInfoResponse, each encoded by a protobuf
 * marshaller made from its default instance. Clients choose an async, blocking or future-style
 * stub from the factory methods; each opens a call on the given Channel with METHOD_INFO and the
 * stub's CallOptions. Servers extend ShardsImplBase and override info, and bindService connects
 * METHOD_INFO to a MethodHandlers that uses its method id to send each call back to info. The
 * ServiceDescriptor is built lazily once and shared by bindService and any other caller.
 */
package in.garrivex.suuchi.examples.rpc.generated;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Descriptors;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

public final class ShardsGrpc {

  private ShardsGrpc() {}

  /**
   * Name placed in the ServiceDescriptor; METHOD_INFO repeats it as a literal, so renaming the
   * service means changing both.
   */
  public static final String SERVICE_NAME = "Shards";

  // Static method descriptors that strictly reflect the proto.
  public static final MethodDescriptor<SuuchiRPC.ShardInfoRequest,
      SuuchiRPC.ShardInfoResponse> METHOD_INFO = MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          MethodDescriptor.generateFullMethodName(
              "Shards", "Info"),
          ProtoUtils.marshaller(SuuchiRPC.ShardInfoRequest.getDefaultInstance()),
          ProtoUtils.marshaller(SuuchiRPC.ShardInfoResponse.getDefaultInstance()));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ShardsStub newStub(Channel channel) {
    // Each factory starts the stub with default CallOptions; the AbstractStub with-methods return
    // a new stub made through build, leaving the original unchanged.
    return new ShardsStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ShardsBlockingStub newBlockingStub(Channel channel) {
    return new ShardsBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ShardsFutureStub newFutureStub(Channel channel) {
    return new ShardsFutureStub(channel);
  }

  /**
   * Subclass this and override info to serve Shards; the answer is delivered through
   * responseObserver with onNext followed by onCompleted, or with onError.
   */
  public static abstract class ShardsImplBase implements BindableService {

    public void info(SuuchiRPC.ShardInfoRequest request,
        StreamObserver<SuuchiRPC.ShardInfoResponse> responseObserver) {
      // If info is not overridden, each Info call ends with an UNIMPLEMENTED status rather than
      // hanging.
      ServerCalls.asyncUnimplementedUnaryCall(METHOD_INFO, responseObserver);
    }

    /**
     * Final so the wiring cannot be changed; the handler keeps this instance and METHODID_INFO,
     * which is how an incoming Info reaches the overriding info.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            METHOD_INFO,
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SuuchiRPC.ShardInfoRequest,
                SuuchiRPC.ShardInfoResponse>(
                  this, METHODID_INFO)))
          .build();
    }
  }

  public static final class ShardsStub extends AbstractStub<ShardsStub> {
    private ShardsStub(Channel channel) {
      super(channel);
    }

    private ShardsStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ShardsStub build(Channel channel, CallOptions callOptions) {
      // AbstractStub calls this when call options change, so the copy keeps the ShardsStub type.
      return new ShardsStub(channel, callOptions);
    }

    public void info(SuuchiRPC.ShardInfoRequest request,
        StreamObserver<SuuchiRPC.ShardInfoResponse> responseObserver) {
      // Opens a new ClientCall on each invocation, so one stub can run many calls at once; the
      // single response or the error arrives on responseObserver.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(METHOD_INFO, getCallOptions()), request, responseObserver);
    }
  }

  public static final class ShardsBlockingStub extends AbstractStub<ShardsBlockingStub> {
    private ShardsBlockingStub(Channel channel) {
      super(channel);
    }

    private ShardsBlockingStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ShardsBlockingStub build(Channel channel, CallOptions callOptions) {
      return new ShardsBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the response arrives; a failed call shows up as a
     * StatusRuntimeException instead of a return value.
     */
    public SuuchiRPC.ShardInfoResponse info(SuuchiRPC.ShardInfoRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), METHOD_INFO, getCallOptions(), request);
    }
  }

  public static final class ShardsFutureStub extends AbstractStub<ShardsFutureStub> {
    private ShardsFutureStub(Channel channel) {
      super(channel);
    }

    private ShardsFutureStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ShardsFutureStub build(Channel channel, CallOptions callOptions) {
      return new ShardsFutureStub(channel, callOptions);
    }

    public ListenableFuture<SuuchiRPC.ShardInfoResponse> info(
        SuuchiRPC.ShardInfoRequest request) {
      // Returns at once; the future completes with the ShardInfoResponse, or fails with the call's
      // error.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(METHOD_INFO, getCallOptions()), request);
    }
  }

  /**
   * Index for the switch in MethodHandlers.invoke; a new method would need its own id and its own
   * case there.
   */
  private static final int METHODID_INFO = 0;

  /**
   * Implements every call-shape interface so one class can adapt any method; for Shards only the
   * unary invoke is reached through bindService.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final ShardsImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ShardsImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_INFO:
          serviceImpl.info((SuuchiRPC.ShardInfoRequest) request,
              (StreamObserver<SuuchiRPC.ShardInfoResponse>) responseObserver);
          break;
        // Reached only by a handler built with an id other than METHODID_INFO, which bindService
        // never creates.
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      // Shards has no client-streaming or bidirectional method, so this form has no case and any
      // call throws AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Attached to the ServiceDescriptor as its schema so tools can look up the protobuf file that
   * declares Shards.
   */
  private static final class ShardsDescriptorSupplier implements ProtoFileDescriptorSupplier {
    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return SuuchiRPC.getDescriptor();
    }
  }

  /**
   * Volatile so a descriptor stored by one thread is seen fully built by other threads reading it
   * without the lock.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  public static ServiceDescriptor getServiceDescriptor() {
    // Double-checked locking: the unlocked read skips the lock once the descriptor exists, and the
    // second read under the class lock keeps two racing threads from both building one.
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ShardsGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ShardsDescriptorSupplier())
              .addMethod(METHOD_INFO)
              .build();
        }
      }
    }
    return result;
  }
}
