// Stand-in of the host platform API (kd.bos): the description of a custom OpenAPI (headers, request and response parameters).
package kd.bos.openapi.base.custom.info;

import java.util.ArrayList;
import java.util.List;

public class CustomApiInfo {
    private List<CustomApiHeader> headers = new ArrayList<>();
    private List<CustomApiParam> request = new ArrayList<>();
    private List<CustomApiParam> response = new ArrayList<>();

    public List<CustomApiHeader> getHeaders() { return headers; }
    public void setHeaders(List<CustomApiHeader> headers) { this.headers = headers; }
    public List<CustomApiParam> getRequest() { return request; }
    public void setRequest(List<CustomApiParam> request) { this.request = request; }
    public List<CustomApiParam> getResponse() { return response; }
    public void setResponse(List<CustomApiParam> response) { this.response = response; }
}
