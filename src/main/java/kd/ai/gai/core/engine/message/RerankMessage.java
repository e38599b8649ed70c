/*
 * Input for a rerank call: the service number, the query text, the candidate chunks and how many
 * results to keep. It is filled either through the full constructor or through the no-arg
 * constructor plus setters.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.engine.Message;

public class RerankMessage extends Message {

    private String serviceNumber;//service number

    /**
     * The list is stored by reference, not copied, so changes the caller makes afterwards are
     * visible through getChunkList.
     */
    private List<RerankChunk> chunkList;

    private String inputQuery;

    /**
     * A primitive int, so a message built with the no-arg constructor reads top_n as 0 until
     * setTop_n is called.
     */
    private int top_n;


    public RerankMessage() {
    }

    public RerankMessage(String serviceNumber, List<RerankChunk> chunkList, String inputQuery, int top_n) {
        this.serviceNumber = serviceNumber;
        this.chunkList = chunkList;
        this.inputQuery = inputQuery;
        this.top_n = top_n;
    }
    
    public int getTop_n() {
        return top_n;
    }

    public void setTop_n(int top_n) {
        this.top_n = top_n;
    }

    public List<RerankChunk> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<RerankChunk> chunkList) {
        this.chunkList = chunkList;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getInputQuery() {
        return inputQuery;
    }

    public void setInputQuery(String inputQuery) {
        this.inputQuery = inputQuery;
    }
}
