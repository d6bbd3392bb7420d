/*
 * Runs a gRPC server that exposes three services over one shared map, then calls each of them
 * through client stubs. serve builds the server. Its Read handler answers a single key or
 * NOT_FOUND, Scan streams every entry sorted by key, and Shards reports the server's own address.
 * main fills a sorted map from key=value arguments and starts the server on a free port. It then
 * calls each service over a plaintext channel and closes the channel and the server at the end.
 */
package in.garrivex.suuchi.examples.rpc;

import com.google.protobuf.ByteString;
import in.garrivex.suuchi.examples.rpc.generated.ReadGrpc;
import in.garrivex.suuchi.examples.rpc.generated.ScanGrpc;
import in.garrivex.suuchi.examples.rpc.generated.ShardsGrpc;
import in.garrivex.suuchi.examples.rpc.generated.SuuchiRPC;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Serves Read, Scan and Shards over a key-value store, and calls them as a client would. */
public final class Example {

  private Example() {}

  /** Starts a server on the given port (0 picks a free one) with the three services over store. */
  static Server serve(int port, Map<String, String> store) throws IOException {
    // The Shards handler needs the server's port, but the Server object only exists after build().
    // This holder is filled right after build, so the handler can read the server when a call
    // arrives.
    AtomicReference<Server> self = new AtomicReference<>();
    Server server = ServerBuilder.forPort(port)
        .addService(new ReadGrpc.ReadImplBase() {
          @Override
          public void get(SuuchiRPC.GetRequest request,
              StreamObserver<SuuchiRPC.GetResponse> responseObserver) {
            // Keys and values travel as bytes but are stored as text, so the key is decoded as
            // UTF-8 before the lookup.
            String key = request.getKey().toStringUtf8();
            String value = store.get(key);
            // A missing key ends the call with an error and no message. The return keeps onNext
            // from running after onError.
            if (value == null) {
              responseObserver.onError(
                  Status.NOT_FOUND.withDescription("no key " + key).asRuntimeException());
              return;
            }
            // The request's key bytes are echoed back unchanged, beside the stored value encoded
            // as UTF-8.
            responseObserver.onNext(SuuchiRPC.GetResponse.newBuilder()
                .setKey(request.getKey())
                .setValue(ByteString.copyFromUtf8(value))
                .build());
            responseObserver.onCompleted();
          }
        })
        .addService(new ScanGrpc.ScanImplBase() {
          @Override
          public void scan(SuuchiRPC.ScanRequest request,
              StreamObserver<SuuchiRPC.ScanResponse> responseObserver) {
            // Copying into a TreeMap sorts the entries by key whatever the given map's order. For
            // example, a map filled c, a, b is streamed as a, b, c.
            new TreeMap<>(store).forEach((key, value) ->
                responseObserver.onNext(SuuchiRPC.ScanResponse.newBuilder()
                    .setKey(ByteString.copyFromUtf8(key))
                    .setValue(ByteString.copyFromUtf8(value))
                    .build()));
            responseObserver.onCompleted();
          }
        })
        .addService(new ShardsGrpc.ShardsImplBase() {
          @Override
          public void info(SuuchiRPC.ShardInfoRequest request,
              StreamObserver<SuuchiRPC.ShardInfoResponse> responseObserver) {
            responseObserver.onNext(SuuchiRPC.ShardInfoResponse.newBuilder()
                .addNodes("localhost:" + self.get().getPort())
                .build());
            responseObserver.onCompleted();
          }
        })
        .build();
    // This is set before start, so any Shards call finds the server. The port it reads is the
    // bound one, even when port 0 was asked for.
    self.set(server);
    return server.start();
  }

  /** Serves the key=value arguments, then reads, scans and asks for the shards through stubs. */
  public static void main(String[] args) throws Exception {
    TreeMap<String, String> store = new TreeMap<>();
    // With no arguments, two default entries are served. split with limit 2 keeps later '=' in the
    // value, so "k=a=b" gives key k and value "a=b". An argument without '=' maps to "", and a
    // repeated key keeps its last value.
    for (String arg : args.length > 0 ? args : new String[] {"a=1", "b=2"}) {
      String[] pair = arg.split("=", 2);
      store.put(pair[0], pair.length > 1 ? pair[1] : "");
    }
    // Port 0 lets the system choose a free port. server.getPort() then gives the real one for the
    // channel.
    Server server = serve(0, store);
    ManagedChannel channel =
        ManagedChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext().build();
    try {
      ReadGrpc.ReadBlockingStub read = ReadGrpc.newBlockingStub(channel);
      for (String key : store.keySet()) {
        String value = read.get(request(key)).getValue().toStringUtf8();
        System.out.println("get " + key + " -> " + value);
      }
      // Longer than the last key with it as prefix, so it sorts after every key and is not given.
      String absent = store.lastKey() + "-absent";
      try {
        // The server's NOT_FOUND reaches the blocking stub as a StatusRuntimeException, so the
        // catch prints the code NOT_FOUND.
        read.get(request(absent));
      } catch (StatusRuntimeException e) {
        System.out.println("get " + absent + " -> " + e.getStatus().getCode());
      }
      // The blocking stub returns an iterator over the stream. hasNext waits for the next message
      // or the end of the call.
      Iterator<SuuchiRPC.ScanResponse> entries =
          ScanGrpc.newBlockingStub(channel).scan(SuuchiRPC.ScanRequest.getDefaultInstance());
      while (entries.hasNext()) {
        SuuchiRPC.ScanResponse entry = entries.next();
        System.out.println(
            "scan " + entry.getKey().toStringUtf8() + "=" + entry.getValue().toStringUtf8());
      }
      // The future stub's get() blocks until the single response arrives. The printed list holds
      // one "localhost:port".
      System.out.println("shards " + ShardsGrpc.newFutureStub(channel)
          .info(SuuchiRPC.ShardInfoRequest.getDefaultInstance()).get().getNodesList());
    } finally {
      // This runs in finally, so both close even if a call throws. The channel goes first, and
      // each wait is capped at five seconds.
      channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
      server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }
  }

  /**
   * Encodes the key as UTF-8 into a GetRequest. The tests use it too.
   */
  static SuuchiRPC.GetRequest request(String key) {
    return SuuchiRPC.GetRequest.newBuilder().setKey(ByteString.copyFromUtf8(key)).build();
  }
}
