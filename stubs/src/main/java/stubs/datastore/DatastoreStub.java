/*
 * DatastoreStub: a stand-in for the Google Cloud Datastore emulator, kept in memory, for this project's runs and
 * tests. It is not Google's emulator. It answers the HTTP protocol of the real client (google-cloud-datastore,
 * datastore-v1-proto-client RemoteRpc): POST /v1/projects/{project}:{method} with a protobuf body
 * (com.google.datastore.v1.*Request), answered with the matching *Response, or on error with a com.google.rpc.Status
 * (Content-Type application/x-protobuf). Methods: lookup, commit, runQuery, beginTransaction, rollback,
 * allocateIds, reserveIds. GET / answers "Ok"; POST /reset empties the store.
 *
 * Point the real client at it with DATASTORE_EMULATOR_HOST=127.0.0.1:<port> and DATASTORE_PROJECT_ID=<project>.
 * Start: java -cp "target/classes:target/lib/*" stubs.datastore.DatastoreStub [port]   (default 8081)
 * Tests: DatastoreStub s = DatastoreStub.start(0); s.port(); ... s.stop();
 *
 * Entities are keyed by project + database + namespace + path. Queries return entities ordered by the query's
 * property orders and then by key. Values compare by their proto value type, in Datastore's type order (null,
 * integers and timestamps, booleans, blobs, strings, doubles, geo points, keys); filters match only values of the
 * same type rank, and properties marked exclude_from_indexes are not seen by queries. Read-write transactions are
 * optimistic: a commit fails with ABORTED when an entity that the transaction read has changed since.
 */
package stubs.datastore;

import com.google.datastore.v1.*;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import com.google.rpc.Code;
import com.google.rpc.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DatastoreStub {

    /** An error answered as a com.google.rpc.Status. */
    static final class RpcError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Code code;
        RpcError(Code code, String message) { super(message); this.code = code; }
    }

    /** One stored entity with its version and times. */
    record Stored(Entity entity, long version, Timestamp createTime, Timestamp updateTime) { }

    /** A transaction: read-only or not, and the version of each entity it read (0 = missing). */
    static final class Txn {
        final boolean readOnly;
        final Map<Key, Long> reads = new TreeMap<>(DatastoreStub::compareKeys);
        Txn(boolean readOnly) { this.readOnly = readOnly; }
    }

    private final TreeMap<Key, Stored> store = new TreeMap<>(DatastoreStub::compareKeys);
    private final Map<ByteString, Txn> txns = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastId = 0;       // ids handed out for incomplete keys
    private long version = 1;      // grows with each commit
    private HttpServer server;
    private ExecutorService executor;

    // ------------------------------------------------------------------ start / stop

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        DatastoreStub stub = start(port);
        System.out.println("DatastoreStub (in-memory Datastore emulator stand-in) listening on 127.0.0.1:" + stub.port());
    }

    /** Starts a stub on 127.0.0.1:port (0 = a free port); see {@link #port()} and {@link #stop()}. */
    public static DatastoreStub start(int port) throws IOException {
        DatastoreStub stub = new DatastoreStub();
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "datastore-stub"); t.setDaemon(true); return t; });
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            if ("GET".equals(ex.getRequestMethod())) { send(ex, 200, "text/plain", "Ok".getBytes(StandardCharsets.UTF_8)); return; }
            if (path.equals("/reset")) {
                synchronized (this) { store.clear(); txns.clear(); }
                send(ex, 200, "text/plain", "Resetting...".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Message response;
            try {
                int colon = path.lastIndexOf(':');
                if (!path.startsWith("/v1/projects/") || colon < 0) throw new RpcError(Code.NOT_FOUND, "no such path: " + path);
                String project = path.substring("/v1/projects/".length(), colon);
                String method = path.substring(colon + 1);
                synchronized (this) {
                    response = switch (method) {
                        case "lookup" -> lookup(project, LookupRequest.parseFrom(body));
                        case "commit" -> commit(project, CommitRequest.parseFrom(body));
                        case "runQuery" -> runQuery(project, RunQueryRequest.parseFrom(body));
                        case "beginTransaction" -> beginTransaction(BeginTransactionRequest.parseFrom(body));
                        case "rollback" -> rollback(RollbackRequest.parseFrom(body));
                        case "allocateIds" -> allocateIds(project, AllocateIdsRequest.parseFrom(body));
                        case "reserveIds" -> reserveIds(project, ReserveIdsRequest.parseFrom(body));
                        default -> throw new RpcError(Code.UNIMPLEMENTED, "method not implemented by this stand-in: " + method);
                    };
                }
            } catch (RpcError e) {
                sendError(ex, e.code, e.getMessage());
                return;
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                sendError(ex, Code.INVALID_ARGUMENT, "bad request body: " + e.getMessage());
                return;
            } catch (RuntimeException e) {
                sendError(ex, Code.INTERNAL, String.valueOf(e));
                return;
            }
            send(ex, 200, "application/x-protobuf", response.toByteArray());
        } finally {
            ex.close();
        }
    }

    private static void sendError(HttpExchange ex, Code code, String message) throws IOException {
        int http = switch (code) {
            case INVALID_ARGUMENT, FAILED_PRECONDITION -> 400;
            case NOT_FOUND -> 404;
            case ALREADY_EXISTS, ABORTED -> 409;
            case UNIMPLEMENTED -> 501;
            default -> 500;
        };
        send(ex, http, "application/x-protobuf",
                Status.newBuilder().setCode(code.getNumber()).setMessage(message).build().toByteArray());
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // ------------------------------------------------------------------ methods

    private LookupResponse lookup(String project, LookupRequest req) {
        LookupResponse.Builder res = LookupResponse.newBuilder().setReadTime(now());
        Txn txn = readTxn(req.getReadOptions(), res::setTransaction);
        for (Key k : req.getKeysList()) {
            Key key = normalize(project, k, false);
            Stored s = store.get(key);
            if (txn != null) txn.reads.putIfAbsent(key, s == null ? 0L : s.version());
            if (s == null) {
                res.addMissing(EntityResult.newBuilder().setEntity(Entity.newBuilder().setKey(key)).setVersion(version));
            } else {
                res.addFound(EntityResult.newBuilder().setEntity(s.entity()).setVersion(s.version())
                        .setCreateTime(s.createTime()).setUpdateTime(s.updateTime()));
            }
        }
        return res.build();
    }

    private CommitResponse commit(String project, CommitRequest req) {
        Txn txn = null;
        if (req.getMode() == CommitRequest.Mode.TRANSACTIONAL) {
            if (req.hasSingleUseTransaction()) {
                txn = new Txn(req.getSingleUseTransaction().hasReadOnly());
            } else {
                txn = txns.remove(req.getTransaction());
                if (txn == null) throw new RpcError(Code.INVALID_ARGUMENT, "transaction is invalid or has ended");
            }
            if (txn.readOnly && req.getMutationsCount() > 0)
                throw new RpcError(Code.INVALID_ARGUMENT, "a read-only transaction cannot write");
            for (Map.Entry<Key, Long> read : txn.reads.entrySet()) {
                Stored s = store.get(read.getKey());
                if ((s == null ? 0L : s.version()) != read.getValue())
                    throw new RpcError(Code.ABORTED, "too much contention on these datastore entities; please try again");
            }
        } else if (!req.getTransaction().isEmpty()) {
            throw new RpcError(Code.INVALID_ARGUMENT, "a non-transactional commit cannot name a transaction");
        }

        // Work out every mutation against a staged view first, so that a failing commit changes nothing.
        long newVersion = version + 1;
        Timestamp time = now();
        TreeMap<Key, Stored> staged = new TreeMap<>(DatastoreStub::compareKeys);
        CommitResponse.Builder res = CommitResponse.newBuilder().setCommitTime(time);
        for (Mutation m : req.getMutationsList()) {
            // Property transforms and property masks fail with UNIMPLEMENTED in this stub, while
            // Datastore applies them.
            if (m.getPropertyTransformsCount() > 0 || m.hasPropertyMask())
                throw new RpcError(Code.UNIMPLEMENTED, "property transforms and masks are not implemented by this stand-in");
            Mutation.OperationCase op = m.getOperationCase();
            Key given = switch (op) {
                case INSERT -> m.getInsert().getKey();
                case UPDATE -> m.getUpdate().getKey();
                case UPSERT -> m.getUpsert().getKey();
                case DELETE -> m.getDelete();
                default -> throw new RpcError(Code.INVALID_ARGUMENT, "mutation without an operation");
            };
            boolean mayAllocate = op == Mutation.OperationCase.INSERT || op == Mutation.OperationCase.UPSERT;
            boolean allocated = mayAllocate && isIncomplete(given);
            Key key = allocated ? allocate(project, given) : normalize(project, given, false);
            Stored current = staged.containsKey(key) ? staged.get(key) : store.get(key);
            MutationResult.Builder mr = MutationResult.newBuilder().setVersion(newVersion);
            if (allocated) mr.setKey(key);
            if (conflict(m, current)) {
                res.addMutationResults(mr.setConflictDetected(true).setVersion(current == null ? version : current.version()));
                continue;
            }
            if (op == Mutation.OperationCase.INSERT && current != null)
                throw new RpcError(Code.ALREADY_EXISTS, "entity already exists: " + describe(key));
            if (op == Mutation.OperationCase.UPDATE && current == null)
                throw new RpcError(Code.NOT_FOUND, "no entity to update: " + describe(key));
            if (op == Mutation.OperationCase.DELETE) {
                staged.put(key, null);
            } else {
                Entity givenEntity = op == Mutation.OperationCase.INSERT ? m.getInsert() : op == Mutation.OperationCase.UPDATE ? m.getUpdate() : m.getUpsert();
                Timestamp created = current == null ? time : current.createTime();
                staged.put(key, new Stored(givenEntity.toBuilder().setKey(key).build(), newVersion, created, time));
                mr.setCreateTime(created).setUpdateTime(time);
            }
            res.addMutationResults(mr);
        }
        for (Map.Entry<Key, Stored> e : staged.entrySet()) {
            if (e.getValue() == null) store.remove(e.getKey()); else store.put(e.getKey(), e.getValue());
        }
        version = newVersion;
        // index_updates here counts the entities written or deleted, while Datastore reports the
        // number of index entries it updated.
        return res.setIndexUpdates(staged.size()).build();
    }

    private static boolean conflict(Mutation m, Stored current) {
        return switch (m.getConflictDetectionStrategyCase()) {
            case BASE_VERSION -> m.getBaseVersion() != (current == null ? 0 : current.version());
            case UPDATE_TIME -> current == null || !m.getUpdateTime().equals(current.updateTime());
            default -> false;
        };
    }

    private RunQueryResponse runQuery(String project, RunQueryRequest req) {
        // GQL requests fail with UNIMPLEMENTED in this stub, while Datastore runs them.
        if (req.hasGqlQuery()) throw new RpcError(Code.UNIMPLEMENTED, "GQL queries are not implemented by this stand-in");
        Query q = req.getQuery();
        if (q.getKindCount() > 1) throw new RpcError(Code.INVALID_ARGUMENT, "a query may name at most one kind");
        RunQueryResponse.Builder res = RunQueryResponse.newBuilder().setQuery(q);
        Txn txn = readTxn(req.getReadOptions(), res::setTransaction);
        String kind = q.getKindCount() == 1 ? q.getKind(0).getName() : null;
        PartitionId part = req.getPartitionId();

        // Matching entities, in query order.
        List<Stored> hits = new ArrayList<>();
        for (Stored s : store.values()) {
            Key key = s.entity().getKey();
            PartitionId p = key.getPartitionId();
            if (!p.getProjectId().equals(project) || !p.getDatabaseId().equals(part.getDatabaseId())
                    || !p.getNamespaceId().equals(part.getNamespaceId())) continue;
            String k = key.getPath(key.getPathCount() - 1).getKind();
            if (kind != null ? !k.equals(kind) : k.startsWith("__")) continue;
            if (q.hasFilter() && !matches(q.getFilter(), s.entity(), project)) continue;
            boolean ordered = true;
            for (PropertyOrder o : q.getOrderList()) ordered &= !indexed(s.entity(), o.getProperty().getName()).isEmpty();
            if (ordered) hits.add(s);
        }
        hits.sort((a, b) -> {
            for (PropertyOrder o : q.getOrderList()) {
                boolean desc = o.getDirection() == PropertyOrder.Direction.DESCENDING;
                String name = o.getProperty().getName();
                int c = compareValues(sortValue(a.entity(), name, desc), sortValue(b.entity(), name, desc));
                if (c != 0) return desc ? -c : c;
            }
            return compareKeys(a.entity().getKey(), b.entity().getKey());
        });
        if (q.getDistinctOnCount() > 0) {
            Set<List<Value>> seen = new HashSet<>();
            hits.removeIf(s -> {
                List<Value> tuple = new ArrayList<>();
                for (PropertyReference p : q.getDistinctOnList()) tuple.add(s.entity().getPropertiesOrDefault(p.getName(), Value.getDefaultInstance()));
                return !seen.add(tuple);
            });
        }

        // Cursors are positions in the ordered result list.
        int from = q.getStartCursor().isEmpty() ? 0 : cursorPosition(q.getStartCursor());
        int to = q.getEndCursor().isEmpty() ? hits.size() : Math.min(hits.size(), cursorPosition(q.getEndCursor()));
        int skipped = Math.max(0, Math.min(q.getOffset(), to - from));
        int pos = from + skipped;
        int end = q.hasLimit() ? Math.min(to, pos + Math.max(0, q.getLimit().getValue())) : to;

        EntityResult.ResultType type = EntityResult.ResultType.FULL;
        if (q.getProjectionCount() > 0) {
            boolean keysOnly = q.getProjectionList().stream().allMatch(p -> p.getProperty().getName().equals("__key__"));
            type = keysOnly ? EntityResult.ResultType.KEY_ONLY : EntityResult.ResultType.PROJECTION;
        }
        QueryResultBatch.Builder batch = QueryResultBatch.newBuilder().setEntityResultType(type)
                .setSkippedResults(skipped).setSnapshotVersion(version).setReadTime(now());
        if (skipped > 0) batch.setSkippedCursor(cursor(pos));
        for (int i = pos; i < end; i++) {
            Stored s = hits.get(i);
            if (txn != null) txn.reads.putIfAbsent(s.entity().getKey(), s.version());
            Entity e = s.entity();
            if (type != EntityResult.ResultType.FULL) {
                Entity.Builder pe = Entity.newBuilder().setKey(e.getKey());
                for (Projection p : q.getProjectionList()) {
                    String name = p.getProperty().getName();
                    if (!name.equals("__key__") && e.containsProperties(name)) pe.putProperties(name, e.getPropertiesOrThrow(name));
                }
                e = pe.build();
            }
            batch.addEntityResults(EntityResult.newBuilder().setEntity(e).setVersion(s.version())
                    .setCreateTime(s.createTime()).setUpdateTime(s.updateTime()).setCursor(cursor(i + 1)));
        }
        batch.setEndCursor(cursor(end));
        // All matches come back in one batch, so NOT_FINISHED is never set. Datastore may split a
        // large result across batches and mark the unfinished ones.
        QueryResultBatch.MoreResultsType more = QueryResultBatch.MoreResultsType.NO_MORE_RESULTS;
        if (end < hits.size()) {
            more = end < to ? QueryResultBatch.MoreResultsType.MORE_RESULTS_AFTER_LIMIT
                    : QueryResultBatch.MoreResultsType.MORE_RESULTS_AFTER_CURSOR;
        }
        return res.setBatch(batch.setMoreResults(more)).build();
    }

    private BeginTransactionResponse beginTransaction(BeginTransactionRequest req) {
        return BeginTransactionResponse.newBuilder().setTransaction(newTxn(req.getTransactionOptions())).build();
    }

    private RollbackResponse rollback(RollbackRequest req) {
        if (txns.remove(req.getTransaction()) == null) throw new RpcError(Code.INVALID_ARGUMENT, "transaction is invalid or has ended");
        return RollbackResponse.getDefaultInstance();
    }

    private AllocateIdsResponse allocateIds(String project, AllocateIdsRequest req) {
        AllocateIdsResponse.Builder res = AllocateIdsResponse.newBuilder();
        for (Key k : req.getKeysList()) {
            if (!isIncomplete(k)) throw new RpcError(Code.INVALID_ARGUMENT, "allocateIds needs incomplete keys: " + describe(k));
            res.addKeys(allocate(project, k));
        }
        return res.build();
    }

    private ReserveIdsResponse reserveIds(String project, ReserveIdsRequest req) {
        for (Key k : req.getKeysList()) normalize(project, k, false);
        return ReserveIdsResponse.getDefaultInstance();
    }

    // ------------------------------------------------------------------ transactions and keys

    private ByteString newTxn(TransactionOptions options) {
        byte[] id = new byte[16];
        random.nextBytes(id);
        ByteString txn = ByteString.copyFrom(id);
        txns.put(txn, new Txn(options.hasReadOnly()));
        return txn;
    }

    /** The transaction a read runs in, if any; begins one for new_transaction and hands its id to the response. */
    private Txn readTxn(ReadOptions options, java.util.function.Consumer<ByteString> begun) {
        switch (options.getConsistencyTypeCase()) {
            case TRANSACTION -> {
                Txn t = txns.get(options.getTransaction());
                if (t == null) throw new RpcError(Code.INVALID_ARGUMENT, "transaction is invalid or has ended");
                return t;
            }
            case NEW_TRANSACTION -> {
                ByteString id = newTxn(options.getNewTransaction());
                begun.accept(id);
                return txns.get(id);
            }
            default -> { return null; }
        }
    }

    private static boolean isIncomplete(Key key) {
        Key.PathElement last = key.getPath(key.getPathCount() - 1);
        return last.getIdTypeCase() == Key.PathElement.IdTypeCase.IDTYPE_NOT_SET;
    }

    /** Sets the key's project to the request's; checks it is complete (unless allowed); keeps ids ahead of given ones. */
    private Key normalize(String project, Key key, boolean allowIncomplete) {
        if (key.getPathCount() == 0) throw new RpcError(Code.INVALID_ARGUMENT, "a key needs a path");
        for (int i = 0; i < key.getPathCount(); i++) {
            Key.PathElement e = key.getPath(i);
            if (e.getKind().isEmpty()) throw new RpcError(Code.INVALID_ARGUMENT, "a key path element needs a kind");
            boolean last = i == key.getPathCount() - 1;
            if (e.getIdTypeCase() == Key.PathElement.IdTypeCase.IDTYPE_NOT_SET && !(last && allowIncomplete))
                throw new RpcError(Code.INVALID_ARGUMENT, "key is incomplete: " + describe(key));
            if (e.getIdTypeCase() == Key.PathElement.IdTypeCase.ID) lastId = Math.max(lastId, e.getId());
        }
        return key.toBuilder().setPartitionId(key.getPartitionId().toBuilder().setProjectId(project)).build();
    }

    private Key allocate(String project, Key key) {
        Key k = normalize(project, key, true);
        int last = k.getPathCount() - 1;
        // Ids come from one counter shared by every project and kind, so they are sequential,
        // while Datastore hands out scattered ids.
        return k.toBuilder().setPath(last, k.getPath(last).toBuilder().setId(++lastId)).build();
    }

    private static String describe(Key key) {
        StringBuilder sb = new StringBuilder(key.getPartitionId().getNamespaceId()).append(':');
        for (Key.PathElement e : key.getPathList())
            sb.append('/').append(e.getKind()).append(',').append(e.getIdTypeCase() == Key.PathElement.IdTypeCase.NAME ? e.getName() : String.valueOf(e.getId()));
        return sb.toString();
    }

    /**
     * A cursor here is a 4-byte position in the sorted result list, so a write between pages
     * shifts what it points at. Datastore's cursors are opaque and resume after the last entity
     * returned.
     */
    private static ByteString cursor(int position) { return ByteString.copyFrom(ByteBuffer.allocate(4).putInt(position).array()); }

    private static int cursorPosition(ByteString cursor) {
        if (cursor.size() != 4) throw new RpcError(Code.INVALID_ARGUMENT, "invalid cursor");
        return Math.max(0, cursor.asReadOnlyByteBuffer().getInt());
    }

    private static Timestamp now() {
        Instant t = Instant.now();
        return Timestamp.newBuilder().setSeconds(t.getEpochSecond()).setNanos(t.getNano() / 1000 * 1000).build();
    }

    // ------------------------------------------------------------------ filters and ordering

    private static boolean matches(Filter f, Entity e, String project) {
        if (f.hasCompositeFilter()) {
            CompositeFilter cf = f.getCompositeFilter();
            boolean and = cf.getOp() != CompositeFilter.Operator.OR;
            for (Filter sub : cf.getFiltersList()) {
                boolean m = matches(sub, e, project);
                if (and && !m) return false;
                if (!and && m) return true;
            }
            return and;
        }
        PropertyFilter pf = f.getPropertyFilter();
        Value want = pf.getValue();
        List<Value> have = indexed(e, pf.getProperty().getName());
        switch (pf.getOp()) {
            case HAS_ANCESTOR -> {
                Key anc = want.getKeyValue(), key = e.getKey();
                if (anc.getPathCount() > key.getPathCount()) return false;
                for (int i = 0; i < anc.getPathCount(); i++) if (!anc.getPath(i).equals(key.getPath(i))) return false;
                return anc.getPartitionId().getNamespaceId().equals(key.getPartitionId().getNamespaceId());
            }
            case IN, NOT_IN -> {
                boolean in = false;
                for (Value h : have) for (Value w : want.getArrayValue().getValuesList()) in |= sameRank(h, w) && compareValues(h, w) == 0;
                return pf.getOp() == PropertyFilter.Operator.IN ? in : !have.isEmpty() && !in;
            }
            default -> {
                for (Value h : have) {
                    if (!sameRank(h, want)) continue;
                    int c = compareValues(h, want);
                    boolean ok = switch (pf.getOp()) {
                        case EQUAL -> c == 0;
                        case NOT_EQUAL -> c != 0;
                        case LESS_THAN -> c < 0;
                        case LESS_THAN_OR_EQUAL -> c <= 0;
                        case GREATER_THAN -> c > 0;
                        case GREATER_THAN_OR_EQUAL -> c >= 0;
                        default -> throw new RpcError(Code.INVALID_ARGUMENT, "unsupported filter operator " + pf.getOp());
                    };
                    if (ok) return true;
                }
                return false;
            }
        }
    }

    /** The indexed values of a property (array elements one by one); __key__ is the entity's key. */
    private static List<Value> indexed(Entity e, String name) {
        if (name.equals("__key__")) return List.of(Value.newBuilder().setKeyValue(e.getKey()).build());
        Value v = e.getPropertiesMap().get(name);
        if (v == null || v.getExcludeFromIndexes()) return List.of();
        if (v.hasArrayValue()) return v.getArrayValue().getValuesList().stream().filter(x -> !x.getExcludeFromIndexes()).toList();
        return List.of(v);
    }

    private static Value sortValue(Entity e, String name, boolean desc) {
        List<Value> vs = indexed(e, name);
        return desc ? Collections.max(vs, DatastoreStub::compareValues) : Collections.min(vs, DatastoreStub::compareValues);
    }

    private static int rank(Value v) {
        return switch (v.getValueTypeCase()) {
            case NULL_VALUE, VALUETYPE_NOT_SET -> 0;
            case INTEGER_VALUE, TIMESTAMP_VALUE -> 1;
            case BOOLEAN_VALUE -> 2;
            case BLOB_VALUE -> 3;
            case STRING_VALUE -> 4;
            case DOUBLE_VALUE -> 5;
            case GEO_POINT_VALUE -> 6;
            case KEY_VALUE -> 7;
            case ARRAY_VALUE -> 8;
            case ENTITY_VALUE -> 9;
        };
    }

    private static boolean sameRank(Value a, Value b) { return rank(a) == rank(b); }

    static int compareValues(Value a, Value b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        return switch (a.getValueTypeCase()) {
            case INTEGER_VALUE, TIMESTAMP_VALUE -> Long.compare(fixed(a), fixed(b));
            case BOOLEAN_VALUE -> Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
            case BLOB_VALUE -> ByteString.unsignedLexicographicalComparator().compare(a.getBlobValue(), b.getBlobValue());
            case STRING_VALUE -> ByteString.unsignedLexicographicalComparator().compare(
                    ByteString.copyFromUtf8(a.getStringValue()), ByteString.copyFromUtf8(b.getStringValue()));
            case DOUBLE_VALUE -> Double.compare(a.getDoubleValue(), b.getDoubleValue());
            case GEO_POINT_VALUE -> {
                int c = Double.compare(a.getGeoPointValue().getLatitude(), b.getGeoPointValue().getLatitude());
                yield c != 0 ? c : Double.compare(a.getGeoPointValue().getLongitude(), b.getGeoPointValue().getLongitude());
            }
            case KEY_VALUE -> compareKeys(a.getKeyValue(), b.getKeyValue());
            default -> 0;
        };
    }

    /** Integers as they are; timestamps as microseconds since the epoch (Datastore's fixed-point ordering). */
    private static long fixed(Value v) {
        if (v.hasTimestampValue()) return v.getTimestampValue().getSeconds() * 1_000_000L + v.getTimestampValue().getNanos() / 1000;
        return v.getIntegerValue();
    }

    /** Keys order by project, database, namespace, then path: element by element kind, then ids before names. */
    static int compareKeys(Key a, Key b) {
        PartitionId pa = a.getPartitionId(), pb = b.getPartitionId();
        int c = pa.getProjectId().compareTo(pb.getProjectId());
        if (c == 0) c = pa.getDatabaseId().compareTo(pb.getDatabaseId());
        if (c == 0) c = pa.getNamespaceId().compareTo(pb.getNamespaceId());
        for (int i = 0; c == 0 && i < Math.min(a.getPathCount(), b.getPathCount()); i++) {
            Key.PathElement x = a.getPath(i), y = b.getPath(i);
            c = x.getKind().compareTo(y.getKind());
            if (c == 0) c = Boolean.compare(x.hasName(), y.hasName());
            if (c == 0) c = x.hasName() ? x.getName().compareTo(y.getName()) : Long.compare(x.getId(), y.getId());
        }
        return c != 0 ? c : Integer.compare(a.getPathCount(), b.getPathCount());
    }
}
