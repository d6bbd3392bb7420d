/*
 * Defines the client and server wiring for a service named Read with one unary method, Get, which
 * takes one GetRequest and returns one GetResponse, each encoded by a protobuf marshaller built
 * from its default instance. Clients pick one of three stub styles from the factory methods, and
 * each style opens a call on the given Channel using METHOD_GET and the stub's CallOptions.
 * Servers extend ReadImplBase and override get; bindService wires METHOD_GET to a MethodHandlers
 * whose method id routes each call back to get. The ServiceDescriptor is built lazily once and
 * shared by bindService and any other caller.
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

public final class ReadGrpc {

  private ReadGrpc() {}

  /**
   * Name placed in the ServiceDescriptor; METHOD_GET spells the same name as a literal, so
   * renaming the service means changing both.
   */
  public static final String SERVICE_NAME = "Read";

  // Static method descriptors that strictly reflect the proto.
  public static final MethodDescriptor<SuuchiRPC.GetRequest,
      SuuchiRPC.GetResponse> METHOD_GET = MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          MethodDescriptor.generateFullMethodName(
              "Read", "Get"),
          ProtoUtils.marshaller(SuuchiRPC.GetRequest.getDefaultInstance()),
          ProtoUtils.marshaller(SuuchiRPC.GetResponse.getDefaultInstance()));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ReadStub newStub(Channel channel) {
    // Every factory starts the stub with default CallOptions; the AbstractStub with-methods hand
    // back a new stub made through build, leaving this one as it was.
    return new ReadStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ReadBlockingStub newBlockingStub(Channel channel) {
    return new ReadBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ReadFutureStub newFutureStub(Channel channel) {
    return new ReadFutureStub(channel);
  }

  /**
   * Subclass this and override get to serve Read; the response goes back through responseObserver,
   * not as a return value.
   */
  public static abstract class ReadImplBase implements BindableService {

    public void get(SuuchiRPC.GetRequest request,
        StreamObserver<SuuchiRPC.GetResponse> responseObserver) {
      // If get is not overridden, each Get call ends with an UNIMPLEMENTED status instead of
      // hanging.
      ServerCalls.asyncUnimplementedUnaryCall(METHOD_GET, responseObserver);
    }

    /**
     * Final so the wiring cannot be changed; the handler keeps this instance and METHODID_GET,
     * which is how an incoming Get reaches the overriding get.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            METHOD_GET,
            ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SuuchiRPC.GetRequest,
                SuuchiRPC.GetResponse>(
                  this, METHODID_GET)))
          .build();
    }
  }

  public static final class ReadStub extends AbstractStub<ReadStub> {
    private ReadStub(Channel channel) {
      super(channel);
    }

    private ReadStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when options change, so the copy keeps the ReadStub type.
     */
    @java.lang.Override
    protected ReadStub build(Channel channel, CallOptions callOptions) {
      return new ReadStub(channel, callOptions);
    }

    public void get(SuuchiRPC.GetRequest request,
        StreamObserver<SuuchiRPC.GetResponse> responseObserver) {
      // A new ClientCall is opened on each invocation, so one stub can issue many concurrent
      // calls; the single response or the error arrives on responseObserver.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(METHOD_GET, getCallOptions()), request, responseObserver);
    }
  }

  public static final class ReadBlockingStub extends AbstractStub<ReadBlockingStub> {
    private ReadBlockingStub(Channel channel) {
      super(channel);
    }

    private ReadBlockingStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ReadBlockingStub build(Channel channel, CallOptions callOptions) {
      return new ReadBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the response arrives; a failed call shows up as a
     * StatusRuntimeException instead of a return value.
     */
    public SuuchiRPC.GetResponse get(SuuchiRPC.GetRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), METHOD_GET, getCallOptions(), request);
    }
  }

  public static final class ReadFutureStub extends AbstractStub<ReadFutureStub> {
    private ReadFutureStub(Channel channel) {
      super(channel);
    }

    private ReadFutureStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ReadFutureStub build(Channel channel, CallOptions callOptions) {
      return new ReadFutureStub(channel, callOptions);
    }

    public ListenableFuture<SuuchiRPC.GetResponse> get(
        SuuchiRPC.GetRequest request) {
      // Returns at once; the future completes with the response, or fails with the call's error.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(METHOD_GET, getCallOptions()), request);
    }
  }

  /**
   * Index for the switch in MethodHandlers.invoke; a new method would need its own id and its own
   * case there.
   */
  private static final int METHODID_GET = 0;

  /**
   * Implements every call-shape interface so one class can adapt any method; for Read only the
   * unary invoke is reached through bindService.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final ReadImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ReadImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET:
          serviceImpl.get((SuuchiRPC.GetRequest) request,
              (StreamObserver<SuuchiRPC.GetResponse>) responseObserver);
          break;
        // Reached only by a handler built with an id other than METHODID_GET, which bindService
        // never creates.
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      // Read has no client-streaming or bidirectional method, so this form has no case and any
      // call throws AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Attached to the ServiceDescriptor as its schema so tools can find the protobuf file that
   * declares Read.
   */
  private static final class ReadDescriptorSupplier implements ProtoFileDescriptorSupplier {
    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return SuuchiRPC.getDescriptor();
    }
  }

  /**
   * Volatile so a descriptor stored by one thread is seen fully built by others that read it
   * without the lock.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  public static ServiceDescriptor getServiceDescriptor() {
    // Double-checked locking: the unlocked read skips the lock once the descriptor is set, and the
    // second read under the class lock stops two threads from both building one.
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ReadGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ReadDescriptorSupplier())
              .addMethod(METHOD_GET)
              .build();
        }
      }
    }
    return result;
  }
}
