// Stand-in of the host platform API (kd.bos): the result of WebApiDataConvertService.convertData: the filled object
// and the errors by row (0 = the bill itself).
package kd.bos.gptas.webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ConversionResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObject data;
    private final Map<Integer, List<String>> errors = new LinkedHashMap<>();

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    /** Empty when the conversion found no error. */
    public Map<Integer, List<String>> getErrors() {
        return errors;
    }

    public void addError(int row, String message) {
        errors.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }
}
