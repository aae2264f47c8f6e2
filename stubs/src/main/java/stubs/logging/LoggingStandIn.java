/*
 * Stand-in for Cloud Logging, for this project's runs and tests only: a small in-memory gRPC server, not Google's
 * service. It answers the one call that `gcp.dataflow.log.DataflowLog` makes through the real google-cloud-logging
 * client, google.logging.v2.LoggingServiceV2/WriteLogEntries: it keeps each entry (the request's log name where the
 * entry has none) and prints one line per entry, its log name and its payload (JSON). Any other call answers
 * UNIMPLEMENTED. DataflowLog's client comes here when LOGGING_EMULATOR_HOST names this stand-in (host:port).
 * The client reaches a server only over TLS (its plaintext path for local hosts shuts its own channel down), so the
 * stand-in serves TLS with a self-signed certificate for 127.0.0.1 that keytool makes on start; the client's JVM
 * trusts it through javax.net.ssl.trustStore (the written PKCS12 file, password PASSWORD).
 *
 * Start: java -cp "target/classes:target/lib/*" stubs.logging.LoggingStandIn [port, default 8087]
 *        [key store, default target/logging-stand-in.p12]
 * Tests: LoggingStandIn.start(port, keyStore) (returns the port), entries(), stop().
 */
package stubs.logging;

import com.google.logging.v2.LogEntry;
import com.google.logging.v2.WriteLogEntriesRequest;
import com.google.logging.v2.WriteLogEntriesResponse;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.TlsServerCredentials;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;

public final class LoggingStandIn {

    private static final String SERVICE = "google.logging.v2.LoggingServiceV2";
    private static final MethodDescriptor<WriteLogEntriesRequest, WriteLogEntriesResponse> WRITE =
            MethodDescriptor.<WriteLogEntriesRequest, WriteLogEntriesResponse>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, "WriteLogEntries"))
                    .setRequestMarshaller(ProtoUtils.marshaller(WriteLogEntriesRequest.getDefaultInstance()))
                    .setResponseMarshaller(ProtoUtils.marshaller(WriteLogEntriesResponse.getDefaultInstance()))
                    .build();
    /** The password of the key store that start writes. */
    public static final String PASSWORD = "stand-in";
    private static final List<LogEntry> ENTRIES = new ArrayList<>();
    private static Server server;

    private LoggingStandIn() {}

    public static void main(String[] args) throws Exception {
        Path keyStore = Path.of(args.length > 1 ? args[1] : "target/logging-stand-in.p12");
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8087, keyStore);
        System.out.println("Cloud Logging stand-in (in memory, not Google's service) listening on 127.0.0.1:" + port
                + "; its certificate, for javax.net.ssl.trustStore (password " + PASSWORD + "), written to "
                + keyStore.toAbsolutePath());
        server.awaitTermination();
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 = a free port) with no entries kept, serving TLS with a new
     * self-signed certificate for 127.0.0.1 that it writes (with its key) to keyStore. Returns the port.
     */
    public static synchronized int start(int port, Path keyStore) throws IOException, GeneralSecurityException, InterruptedException {
        if (server != null) throw new IllegalStateException("already running on port " + server.getPort());
        synchronized (ENTRIES) { ENTRIES.clear(); }
        ServerServiceDefinition service = ServerServiceDefinition.builder(SERVICE)
                .addMethod(WRITE, ServerCalls.asyncUnaryCall((request, response) -> {
                    write(request);
                    response.onNext(WriteLogEntriesResponse.getDefaultInstance());
                    response.onCompleted();
                }))
                .build();
        Files.deleteIfExists(keyStore);
        if (keyStore.toAbsolutePath().getParent() != null) Files.createDirectories(keyStore.toAbsolutePath().getParent());
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "logging-stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + keytool.exitValue());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                        TlsServerCredentials.newBuilder().keyManager(kmf.getKeyManagers()).build())
                .addService(service).build().start();
        return server.getPort();
    }

    /** The entries written since start, oldest first, each with its log name. */
    public static List<LogEntry> entries() {
        synchronized (ENTRIES) { return List.copyOf(ENTRIES); }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.shutdownNow();
        server = null;
    }

    private static void write(WriteLogEntriesRequest request) {
        for (LogEntry entry : request.getEntriesList()) {
            if (entry.getLogName().isEmpty()) entry = entry.toBuilder().setLogName(request.getLogName()).build();
            synchronized (ENTRIES) { ENTRIES.add(entry); }
            System.out.println("[logging stand-in] " + entry.getLogName() + " " + payload(entry));
        }
    }

    private static String payload(LogEntry entry) {
        switch (entry.getPayloadCase()) {
            case JSON_PAYLOAD:
                try {
                    return JsonFormat.printer().omittingInsignificantWhitespace().print(entry.getJsonPayload());
                } catch (InvalidProtocolBufferException e) {
                    return entry.getJsonPayload().toString();
                }
            case TEXT_PAYLOAD:
                return entry.getTextPayload();
            default:
                return entry.getProtoPayload().toString();
        }
    }
}
