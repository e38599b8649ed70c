// Stand-in of the Milvus server (outside this code): an in-memory gRPC server on this machine, on the Milvus SDK's own
// generated service base, serving the calls the project's MilvusServiceClient makes (connect, checkHealth, has/create/drop/
// describe/load/show collections, createIndex, insert, delete, search, query, flush and its state, collection statistics).
// The stand-in host starts it from its settings.
package standin.milvus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CheckHealthRequest;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.ConsistencyLevel;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FlushRequest;
import io.milvus.grpc.FlushResponse;
import io.milvus.grpc.GetCollectionStatisticsRequest;
import io.milvus.grpc.GetCollectionStatisticsResponse;
import io.milvus.grpc.GetFlushStateRequest;
import io.milvus.grpc.GetFlushStateResponse;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.PlaceholderType;
import io.milvus.grpc.PlaceholderValue;
import io.milvus.grpc.QueryRequest;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ServerInfo;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.ShowType;
import io.milvus.grpc.Status;

/**
 * Serves the Milvus gRPC calls from one in-memory map of collections under a single lock. Calls
 * therefore run one at a time, and all data is gone when the JVM ends, unlike the Milvus server,
 * which persists data and serves calls concurrently. There is one database, named default, and
 * partitions are not kept.
 */
public final class MilvusStandIn extends MilvusServiceGrpc.MilvusServiceImplBase {
    /** the settings through which the project finds its Milvus server (read per tenant through SystemPropertyUtils) */
    public static final String HOST_SETTING = "milvus.host";
    public static final String PORT_SETTING = "milvus.port";
    /** host setting: port of the stand-in server (0 = any free port); empty = no stand-in */
    public static final String STANDIN_PORT_SETTING = "milvus.standin.port";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static volatile Server started;

    private final Map<String, MilvusCollection> collections = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    /**
     * The stand-in host's start: when no Milvus host is set (JVM system property or setting), and the stand-in port is,
     * the in-memory server starts (in the background) on 127.0.0.1 and the settings milvus.host / milvus.port point at it.
     */
    public static synchronized void startFromSettings(Properties settings) {
        if (notEmpty(System.getProperty(HOST_SETTING)) || notEmpty(settings.getProperty(HOST_SETTING))) {
            return;
        }
        String port = System.getProperty(STANDIN_PORT_SETTING, settings.getProperty(STANDIN_PORT_SETTING));
        if (!notEmpty(port)) {
            return;
        }
        int chosen;
        try {
            chosen = Integer.parseInt(port.trim());
            if (chosen == 0) {
                try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                    chosen = free.getLocalPort();
                }
            }
        } catch (IOException | NumberFormatException e) {
            System.err.println("Milvus stand-in not started (" + STANDIN_PORT_SETTING + "=" + port + "): " + e);
            return;
        }
        settings.setProperty(HOST_SETTING, "127.0.0.1");
        settings.setProperty(PORT_SETTING, String.valueOf(chosen));
        // started in the background, so that a run that never calls Milvus does not wait for the gRPC server; the SDK's
        // connect waits until the server is ready
        final int listen = chosen;
        Thread t = new Thread(() -> {
            try {
                start(listen);
            } catch (RuntimeException e) {
                System.err.println("Milvus stand-in not started (" + STANDIN_PORT_SETTING + "=" + port + "): " + e);
            }
        }, "milvus-standin-start");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the server once per JVM on 127.0.0.1 (port 0 = any free port); returns the port it listens on. */
    public static synchronized int start(int port) {
        if (started == null) {
            try {
                // grpc's default event loops and executor run on daemon threads, so the server never keeps the JVM alive
                started = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                        .maxInboundMessageSize(256 * 1024 * 1024)
                        .addService(new MilvusStandIn())
                        .build()
                        .start();
            } catch (IOException e) {
                throw new IllegalStateException("Milvus stand-in could not listen on port " + port, e);
            }
        }
        return started.getPort();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    // ---------------------------------------------------------------- calls

    /** Runs one call under the server's lock; a refused request becomes a failing status built by onError. */
    private <T> void answer(StreamObserver<T> out, Function<Status, T> onError, java.util.function.Supplier<T> call) {
        T result;
        try {
            synchronized (collections) {
                result = call.get();
            }
        } catch (MilvusError e) {
            result = onError.apply(e.status());
        } catch (RuntimeException e) {
            result = onError.apply(Status.newBuilder().setErrorCode(io.milvus.grpc.ErrorCode.UnexpectedError).setCode(65535)
                    .setReason(String.valueOf(e)).build());
        }
        out.onNext(result);
        out.onCompleted();
    }

    private MilvusCollection collection(String name) {
        MilvusCollection c = collections.get(name);
        if (c == null) {
            throw MilvusError.collectionNotFound(name);
        }
        return c;
    }

    private static long timestamp() {
        // a hybrid timestamp as Milvus gives them: physical milliseconds shifted by 18 logical bits
        return System.currentTimeMillis() << 18;
    }

    @Override
    public void connect(ConnectRequest request, StreamObserver<ConnectResponse> out) {
        // Any credentials or database the client sends are ignored, so no authentication takes
        // place as it would on a Milvus server with authentication turned on.
        answer(out, s -> ConnectResponse.newBuilder().setStatus(s).build(), () -> ConnectResponse.newBuilder()
                .setStatus(MilvusError.ok())
                .setServerInfo(ServerInfo.newBuilder().setBuildTags("stand-in").setDeployMode("STANDALONE"))
                .setIdentifier(ids.incrementAndGet())
                .build());
    }

    @Override
    public void checkHealth(CheckHealthRequest request, StreamObserver<CheckHealthResponse> out) {
        // Always answers healthy, while the Milvus server reports the state of its components.
        answer(out, s -> CheckHealthResponse.newBuilder().setStatus(s).build(),
                () -> CheckHealthResponse.newBuilder().setStatus(MilvusError.ok()).setIsHealthy(true).build());
    }

    @Override
    public void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> out) {
        answer(out, s -> BoolResponse.newBuilder().setStatus(s).build(), () -> BoolResponse.newBuilder()
                .setStatus(MilvusError.ok()).setValue(collections.containsKey(request.getCollectionName())).build());
    }

    @Override
    public void createCollection(CreateCollectionRequest request, StreamObserver<Status> out) {
        answer(out, s -> s, () -> {
            String name = request.getCollectionName();
            // Only emptiness is checked. The Milvus server also refuses names that hold characters
            // other than letters, digits and underscores, or that start with a digit.
            if (name.isEmpty()) {
                throw MilvusError.invalid("collection name should not be empty");
            }
            if (collections.containsKey(name)) {
                throw MilvusError.invalid("collection " + name + " already exists");
            }
            CollectionSchema schema;
            try {
                schema = CollectionSchema.parseFrom(request.getSchema());
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                throw MilvusError.invalid("the schema of collection " + name + " cannot be read: " + e.getMessage());
            }
            collections.put(name, new MilvusCollection(name, ids.incrementAndGet(), request.getShardsNum(), schema));
            return MilvusError.ok();
        });
    }

    @Override
    public void dropCollection(DropCollectionRequest request, StreamObserver<Status> out) {
        answer(out, s -> s, () -> {
            collection(request.getCollectionName());
            collections.remove(request.getCollectionName());
            return MilvusError.ok();
        });
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> out) {
        answer(out, s -> DescribeCollectionResponse.newBuilder().setStatus(s).build(), () -> {
            MilvusCollection c = collection(request.getCollectionName());
            // The consistency level is always reported as Bounded, whatever the create request
            // asked for, where the Milvus server reports the level given at creation.
            return DescribeCollectionResponse.newBuilder()
                    .setStatus(MilvusError.ok())
                    .setSchema(c.schema)
                    .setCollectionID(c.id)
                    .setCollectionName(c.name)
                    .setShardsNum(c.shardsNum)
                    .setConsistencyLevel(ConsistencyLevel.Bounded)
                    .setCreatedTimestamp(c.createdMillis << 18)
                    .setCreatedUtcTimestamp(c.createdMillis)
                    .setDbName("default")
                    .setNumPartitions(1)
                    .build();
        });
    }

    @Override
    public void createIndex(CreateIndexRequest request, StreamObserver<Status> out) {
        answer(out, s -> s, () -> {
            collection(request.getCollectionName()).createIndex(request.getFieldName(), request.getExtraParamsList());
            return MilvusError.ok();
        });
    }

    @Override
    public void loadCollection(LoadCollectionRequest request, StreamObserver<Status> out) {
        answer(out, s -> s, () -> {
            // Replica numbers and resource groups in the request are ignored.
            collection(request.getCollectionName()).load();
            return MilvusError.ok();
        });
    }

    /** Lists the collections; with type InMemory only loaded ones (100 percent, as loading here is immediate). */
    @Override
    public void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> out) {
        answer(out, s -> ShowCollectionsResponse.newBuilder().setStatus(s).build(), () -> {
            boolean inMemory = request.getType() == ShowType.InMemory;
            List<String> names = request.getCollectionNamesCount() > 0 ? request.getCollectionNamesList()
                    : new ArrayList<>(collections.keySet());
            ShowCollectionsResponse.Builder b = ShowCollectionsResponse.newBuilder().setStatus(MilvusError.ok());
            for (String n : names) {
                MilvusCollection c = collection(n);
                if (inMemory && !c.loaded) {
                    if (request.getCollectionNamesCount() > 0) {
                        throw MilvusError.notLoaded(n);
                    }
                    continue;
                }
                b.addCollectionNames(c.name).addCollectionIds(c.id).addCreatedTimestamps(c.createdMillis << 18)
                        .addCreatedUtcTimestamps(c.createdMillis).addInMemoryPercentages(c.loaded ? 100 : 0)
                        .addQueryServiceAvailable(c.loaded);
            }
            return b.build();
        });
    }

    @Override
    public void insert(InsertRequest request, StreamObserver<MutationResult> out) {
        answer(out, s -> MutationResult.newBuilder().setStatus(s).build(), () -> {
            MilvusCollection c = collection(request.getCollectionName());
            // Any partition name in the request is ignored, as rows are kept per collection only.
            List<Object> keys = c.insert(request.getFieldsDataList(), request.getNumRows());
            MutationResult.Builder b = MutationResult.newBuilder().setStatus(MilvusError.ok()).setIDs(c.ids(keys))
                    .setInsertCnt(keys.size()).setTimestamp(timestamp());
            for (int i = 0; i < keys.size(); i++) {
                b.addSuccIndex(i);
            }
            return b.build();
        });
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<MutationResult> out) {
        answer(out, s -> MutationResult.newBuilder().setStatus(s).build(), () -> {
            MilvusCollection c = collection(request.getCollectionName());
            List<Object> gone = c.delete(request.getExpr());
            return MutationResult.newBuilder().setStatus(MilvusError.ok()).setIDs(c.ids(gone)).setDeleteCnt(gone.size())
                    .setTimestamp(timestamp()).build();
        });
    }

    @Override
    public void search(SearchRequest request, StreamObserver<SearchResults> out) {
        answer(out, s -> SearchResults.newBuilder().setStatus(s).build(), () -> {
            MilvusCollection c = collection(request.getCollectionName());
            List<KeyValuePair> sp = request.getSearchParamsList();
            // Of the search parameters, only anns_field, topk, round_decimal, offset, metric_type
            // and an offset inside params are read. Tuning values such as nprobe or ef are
            // ignored, and the request's partitions and guarantee timestamp have no effect.
            String annsField = MilvusCollection.param(sp, "anns_field");
            int topK = toInt(MilvusCollection.param(sp, "topk"), -1);
            int roundDecimal = toInt(MilvusCollection.param(sp, "round_decimal"), -1);
            int offset = toInt(MilvusCollection.param(sp, "offset"), 0);
            String params = MilvusCollection.param(sp, "params");
            if (notEmpty(params)) {
                try {
                    JsonNode p = JSON.readTree(params);
                    if (p.has("offset")) {
                        offset = p.get("offset").asInt();
                    }
                } catch (IOException e) {
                    throw MilvusError.invalid("search params are not JSON: " + params);
                }
            }
            PlaceholderGroup group;
            try {
                group = PlaceholderGroup.parseFrom(request.getPlaceholderGroup());
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                throw MilvusError.invalid("the query vectors cannot be read: " + e.getMessage());
            }
            if (group.getPlaceholdersCount() != 1 || group.getPlaceholders(0).getType() != PlaceholderType.FloatVector) {
                throw MilvusError.invalid("this stand-in searches with float vectors only");
            }
            PlaceholderValue vectors = group.getPlaceholders(0);
            return SearchResults.newBuilder()
                    .setStatus(MilvusError.ok())
                    .setCollectionName(c.name)
                    .setResults(c.search(annsField, vectors.getValuesList(), request.getDsl(),
                            MilvusCollection.param(sp, "metric_type"), topK, offset, roundDecimal, request.getOutputFieldsList()))
                    .build();
        });
    }

    @Override
    public void query(QueryRequest request, StreamObserver<QueryResults> out) {
        answer(out, s -> QueryResults.newBuilder().setStatus(s).build(), () -> {
            MilvusCollection c = collection(request.getCollectionName());
            List<KeyValuePair> qp = request.getQueryParamsList();
            long offset = toInt(MilvusCollection.param(qp, "offset"), 0);
            long limit = toInt(MilvusCollection.param(qp, "limit"), -1);
            List<FieldData> data = c.query(request.getExpr(), request.getOutputFieldsList(), offset, limit);
            QueryResults.Builder b = QueryResults.newBuilder().setStatus(MilvusError.ok()).setCollectionName(c.name);
            for (FieldData d : data) {
                b.addFieldsData(d).addOutputFields(d.getFieldName());
            }
            return b.build();
        });
    }

    /** Data here is held in memory only, so a flush has nothing to seal: it names no segments and is done at once. */
    @Override
    public void flush(FlushRequest request, StreamObserver<FlushResponse> out) {
        answer(out, s -> FlushResponse.newBuilder().setStatus(s).build(), () -> {
            FlushResponse.Builder b = FlushResponse.newBuilder().setStatus(MilvusError.ok()).setDbName("default");
            long ts = timestamp();
            for (String n : request.getCollectionNamesList()) {
                collection(n);
                b.putCollSegIDs(n, LongArray.getDefaultInstance()).putFlushCollSegIDs(n, LongArray.getDefaultInstance())
                        .putCollSealTimes(n, ts >> 18).putCollFlushTs(n, ts);
            }
            return b.build();
        });
    }

    @Override
    public void getFlushState(GetFlushStateRequest request, StreamObserver<GetFlushStateResponse> out) {
        // Always reports flushed, without looking at the requested segments.
        answer(out, s -> GetFlushStateResponse.newBuilder().setStatus(s).build(),
                () -> GetFlushStateResponse.newBuilder().setStatus(MilvusError.ok()).setFlushed(true).build());
    }

    @Override
    public void getCollectionStatistics(GetCollectionStatisticsRequest request, StreamObserver<GetCollectionStatisticsResponse> out) {
        answer(out, s -> GetCollectionStatisticsResponse.newBuilder().setStatus(s).build(), () -> {
            MilvusCollection c = collection(request.getCollectionName());
            // row_count is the number of rows held now, so deletes lower it at once. The Milvus
            // server counts flushed inserted rows and keeps counting deleted ones until
            // compaction.
            return GetCollectionStatisticsResponse.newBuilder().setStatus(MilvusError.ok())
                    .addStats(KeyValuePair.newBuilder().setKey("row_count").setValue(String.valueOf(c.rowCount())))
                    .build();
        });
    }

    private static int toInt(String v, int def) {
        if (!notEmpty(v)) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw MilvusError.invalid("not a number: " + v);
        }
    }
}
