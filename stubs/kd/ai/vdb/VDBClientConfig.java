// Stand-in of the product's vector database library kd.ai.vdb (outside this code): client settings; the in-memory stand-in needs none.
package kd.ai.vdb;

public class VDBClientConfig {
}
