/*
 * Defines the client and server wiring for a service named Scan with one server-streaming method,
 * also named Scan, in which one ScanRequest yields a stream of ScanResponse messages. Clients get
 * an async stub that pushes each response to an observer, or a blocking stub that hands back an
 * Iterator; the future-style stub offers no scan call. Servers extend ScanImplBase, override scan,
 * and write any number of responses to the observer; bindService connects METHOD_SCAN to a
 * MethodHandlers that routes the call back to scan by method id. The ServiceDescriptor is built
 * lazily once and shared by bindService and any other caller.
 */
package in.garrivex.suuchi.examples.rpc.generated;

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

import java.util.Iterator;

public final class ScanGrpc {

  private ScanGrpc() {}

  /**
   * Name placed in the ServiceDescriptor; METHOD_SCAN spells the same name as a literal, so both
   * must change together.
   */
  public static final String SERVICE_NAME = "Scan";

  // Static method descriptors that strictly reflect the proto.
  public static final MethodDescriptor<SuuchiRPC.ScanRequest,
      SuuchiRPC.ScanResponse> METHOD_SCAN = MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          MethodDescriptor.generateFullMethodName(
              "Scan", "Scan"),
          ProtoUtils.marshaller(SuuchiRPC.ScanRequest.getDefaultInstance()),
          ProtoUtils.marshaller(SuuchiRPC.ScanResponse.getDefaultInstance()));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ScanStub newStub(Channel channel) {
    // Each factory starts the stub with default CallOptions; the AbstractStub with-methods give
    // back a new stub through build rather than changing this one.
    return new ScanStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ScanBlockingStub newBlockingStub(Channel channel) {
    return new ScanBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ScanFutureStub newFutureStub(Channel channel) {
    return new ScanFutureStub(channel);
  }

  /**
   * Subclass this and override scan; the override may call onNext once per ScanResponse and must
   * end the stream with onCompleted or onError.
   */
  public static abstract class ScanImplBase implements BindableService {

    public void scan(SuuchiRPC.ScanRequest request,
        StreamObserver<SuuchiRPC.ScanResponse> responseObserver) {
      // If scan is not overridden, each Scan call ends with an UNIMPLEMENTED status.
      ServerCalls.asyncUnimplementedUnaryCall(METHOD_SCAN, responseObserver);
    }

    /**
     * Final so the wiring cannot be changed; the server-streaming handler passes the single
     * request and the response observer to invoke, which calls scan.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            METHOD_SCAN,
            ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                SuuchiRPC.ScanRequest,
                SuuchiRPC.ScanResponse>(
                  this, METHODID_SCAN)))
          .build();
    }
  }

  public static final class ScanStub extends AbstractStub<ScanStub> {
    private ScanStub(Channel channel) {
      super(channel);
    }

    private ScanStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ScanStub build(Channel channel, CallOptions callOptions) {
      // AbstractStub calls this when options change, so copies stay ScanStub.
      return new ScanStub(channel, callOptions);
    }

    public void scan(SuuchiRPC.ScanRequest request,
        StreamObserver<SuuchiRPC.ScanResponse> responseObserver) {
      // Opens a new ClientCall each time; responseObserver gets onNext for each ScanResponse, then
      // one onCompleted or onError.
      ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(METHOD_SCAN, getCallOptions()), request, responseObserver);
    }
  }

  public static final class ScanBlockingStub extends AbstractStub<ScanBlockingStub> {
    private ScanBlockingStub(Channel channel) {
      super(channel);
    }

    private ScanBlockingStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ScanBlockingStub build(Channel channel, CallOptions callOptions) {
      return new ScanBlockingStub(channel, callOptions);
    }

    public Iterator<SuuchiRPC.ScanResponse> scan(
        SuuchiRPC.ScanRequest request) {
      // The Iterator pulls responses as they arrive: hasNext blocks until the next message or the
      // end of the stream, and a failed stream throws StatusRuntimeException from the iterator.
      return ClientCalls.blockingServerStreamingCall(
          getChannel(), METHOD_SCAN, getCallOptions(), request);
    }
  }

  /**
   * Offers no scan call, only copies through build; use ScanStub or ScanBlockingStub to run Scan.
   */
  public static final class ScanFutureStub extends AbstractStub<ScanFutureStub> {
    private ScanFutureStub(Channel channel) {
      super(channel);
    }

    private ScanFutureStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ScanFutureStub build(Channel channel, CallOptions callOptions) {
      return new ScanFutureStub(channel, callOptions);
    }
  }

  /**
   * Index for the switch in MethodHandlers.invoke; a new method would need its own id and its own
   * case there.
   */
  private static final int METHODID_SCAN = 0;

  /**
   * Implements every call-shape interface so one class can adapt any method; for Scan only the
   * request-taking invoke is reached through bindService.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final ScanImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ScanImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_SCAN:
          serviceImpl.scan((SuuchiRPC.ScanRequest) request,
              (StreamObserver<SuuchiRPC.ScanResponse>) responseObserver);
          break;
        // Reached only by a handler built with an id other than METHODID_SCAN, which bindService
        // never creates.
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      // Scan takes a single request, so this form for client-streaming and bidirectional calls has
      // no case and any call throws AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Attached to the ServiceDescriptor as its schema so tools can find the protobuf file that
   * declares Scan.
   */
  private static final class ScanDescriptorSupplier implements ProtoFileDescriptorSupplier {
    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return SuuchiRPC.getDescriptor();
    }
  }

  /**
   * Volatile so a descriptor stored by one thread is seen fully built by threads that read it
   * without the lock.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  public static ServiceDescriptor getServiceDescriptor() {
    // Double-checked locking: the unlocked read avoids the lock once the descriptor is set, and
    // rereading under the class lock keeps two racing threads from both building one.
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ScanGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ScanDescriptorSupplier())
              .addMethod(METHOD_SCAN)
              .build();
        }
      }
    }
    return result;
  }
}
