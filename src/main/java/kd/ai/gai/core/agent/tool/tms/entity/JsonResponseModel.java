/*
 * Gson wrapper whose payload of type T sits under the JSON key "Response".
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JsonResponseModel<T> {
    /**
     * 响应
     */
    @SerializedName("Response")
    @Expose
    public T response;

}
