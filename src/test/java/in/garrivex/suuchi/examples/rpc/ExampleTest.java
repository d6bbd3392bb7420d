/*
 * Tests Example.serve end to end through blocking, future and async stubs. Before each test a
 * fresh server runs over a three-entry map, with a plaintext channel to it. start swaps in another
 * server and channel, and tearDown closes whichever pair is current. failure turns a call's
 * StatusRuntimeException into its status code and fails the test if the call returns normally.
 * Further tests check that services with no handlers overridden answer UNIMPLEMENTED and that each
 * generated service carries its proto schema.
 */
package in.garrivex.suuchi.examples.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.Descriptors;
import in.garrivex.suuchi.examples.rpc.generated.ReadGrpc;
import in.garrivex.suuchi.examples.rpc.generated.ScanGrpc;
import in.garrivex.suuchi.examples.rpc.generated.ShardsGrpc;
import in.garrivex.suuchi.examples.rpc.generated.SuuchiRPC;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServiceDescriptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.stub.StreamObserver;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExampleTest {

  /**
   * This server and channel are replaced by start. tearDown shuts down whichever pair is current.
   */
  private Server server;
  private ManagedChannel channel;

  @Before
  public void setUp() throws Exception {
    // Out of key order on purpose: Scan must answer in key order whatever the map.
    Map<String, String> store = new LinkedHashMap<>();
    store.put("c", "3");
    store.put("a", "1");
    store.put("b", "2");
    start(Example.serve(0, store));
  }

  @After
  public void tearDown() throws Exception {
    channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
  }

  /**
   * On the first call from setUp, server is null and nothing is closed. Later calls stop the
   * previous pair without waiting.
   */
  private void start(Server started) {
    if (server != null) {
      server.shutdownNow();
      channel.shutdownNow();
    }
    server = started;
    channel =
        ManagedChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext().build();
  }

  /**
   * fail throws AssertionError, so the return null after it is never reached.
   */
  private static Status.Code failure(Runnable call) {
    try {
      call.run();
    } catch (StatusRuntimeException e) {
      return e.getStatus().getCode();
    }
    fail("call succeeded");
    return null;
  }

  @Test
  public void readAnswersStoredValuesAndNotFound() throws Exception {
    SuuchiRPC.GetResponse blocking = ReadGrpc.newBlockingStub(channel).get(Example.request("b"));
    // The key comes back as the same bytes the request sent.
    assertEquals("b", blocking.getKey().toStringUtf8());
    assertEquals("2", blocking.getValue().toStringUtf8());
    assertEquals("3",
        ReadGrpc.newFutureStub(channel).get(Example.request("c")).get().getValue().toStringUtf8());
    // "absent" is not among a, b, c, so the server answers NOT_FOUND.
    assertEquals(Status.Code.NOT_FOUND,
        failure(() -> ReadGrpc.newBlockingStub(channel).get(Example.request("absent"))));
  }

  @Test
  public void scanStreamsEveryEntryInKeyOrder() throws Exception {
    List<String> blocking = new ArrayList<>();
    // forEachRemaining drains the whole stream before the assert. Each entry is recorded as key
    // followed by value.
    ScanGrpc.newBlockingStub(channel).scan(SuuchiRPC.ScanRequest.getDefaultInstance())
        .forEachRemaining(
            e -> blocking.add(e.getKey().toStringUtf8() + e.getValue().toStringUtf8()));
    assertEquals(List.of("a1", "b2", "c3"), blocking);

    List<String> async = new ArrayList<>();
    // The async stub calls the observer on another thread. If onError runs, the latch never counts
    // down, so await returns false after five seconds and assertTrue fails. Otherwise countDown
    // makes the list additions visible to this thread.
    CountDownLatch completed = new CountDownLatch(1);
    ScanGrpc.newStub(channel).scan(SuuchiRPC.ScanRequest.getDefaultInstance(),
        new StreamObserver<SuuchiRPC.ScanResponse>() {
          @Override
          public void onNext(SuuchiRPC.ScanResponse entry) {
            async.add(entry.getKey().toStringUtf8());
          }

          @Override
          public void onError(Throwable t) {}

          @Override
          public void onCompleted() {
            completed.countDown();
          }
        });
    assertTrue(completed.await(5, TimeUnit.SECONDS));
    assertEquals(List.of("a", "b", "c"), async);
  }

  @Test
  public void shardsInfoAnswersTheServersAddress() {
    // The Shards handler reads the port of this same server, so the address matches the one the
    // channel was built from.
    assertEquals(List.of("localhost:" + server.getPort()),
        ShardsGrpc.newBlockingStub(channel)
            .info(SuuchiRPC.ShardInfoRequest.getDefaultInstance()).getNodesList());
  }

  @Test
  public void servicesWithoutOverridesAnswerUnimplemented() throws Exception {
    // This replaces setUp's server and channel. tearDown then closes the new pair.
    start(ServerBuilder.forPort(0)
        .addService(new ReadGrpc.ReadImplBase() {})
        .addService(new ScanGrpc.ScanImplBase() {})
        .addService(new ShardsGrpc.ShardsImplBase() {})
        .build()
        .start());
    assertEquals(Status.Code.UNIMPLEMENTED,
        failure(() -> ReadGrpc.newBlockingStub(channel).get(Example.request("a"))));
    // For the streaming call, the blocking stub surfaces the error when the iterator is read. That
    // is why hasNext is invoked inside failure.
    assertEquals(Status.Code.UNIMPLEMENTED, failure(() -> ScanGrpc.newBlockingStub(channel)
        .scan(SuuchiRPC.ScanRequest.getDefaultInstance()).hasNext()));
    assertEquals(Status.Code.UNIMPLEMENTED, failure(() -> ShardsGrpc.newBlockingStub(channel)
        .info(SuuchiRPC.ShardInfoRequest.getDefaultInstance())));
  }

  /**
   * Reaches the protobuf file descriptor through the service's schema descriptor and looks up the
   * service and then the method by name. The assertion messages name whichever lookup failed.
   */
  private static Descriptors.MethodDescriptor method(ServiceDescriptor service, String name) {
    Descriptors.ServiceDescriptor proto =
        ((ProtoFileDescriptorSupplier) service.getSchemaDescriptor())
            .getFileDescriptor().findServiceByName(service.getName());
    assertNotNull(service.getName(), proto);
    Descriptors.MethodDescriptor method = proto.findMethodByName(name);
    assertNotNull(name, method);
    return method;
  }

  @Test
  public void serviceDescriptorsHandReflectionTheirSchema() {
    method(ReadGrpc.getServiceDescriptor(), "Get");
    // Scan must be declared server-streaming, since the blocking stub reads it as an iterator.
    assertTrue(method(ScanGrpc.getServiceDescriptor(), "Scan").isServerStreaming());
    method(ShardsGrpc.getServiceDescriptor(), "Info");
  }
}
