// Stand-in of the product's vector database library kd.ai.vdb (outside this code): hands out the default client (one in-memory store per JVM).
package kd.ai.vdb;

public class VDBManager {
    private static final VDBClient DEFAULT_CLIENT = new VDBClient();

    private VDBManager() {
    }

    public static VDBClient getDefaultClient() {
        return DEFAULT_CLIENT;
    }
}
