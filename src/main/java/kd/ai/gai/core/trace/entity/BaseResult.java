/*
 * A serializable response envelope that carries an error code, a message, a status flag, a payload
 * and a tool type. The no-argument and data constructors start in the success state: code "0",
 * message "ok", status true. The static fail factories build on that state and switch the code to
 * "1" and the status to false. getDataAsJSONObject exposes the payload as a fastjson JSONObject.
 * It reads payload text that is already JSON directly and serializes any other payload first.
 */
package kd.ai.gai.core.trace.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class BaseResult implements Serializable {

  /**
   * The constructors and fail() copy these values into errCode and errMsg: "0" with "ok" marks
   * success, and "1" marks failure.
   */
  public static String SUCCESS = "0";
  public static String SUCCESS_MSG = "ok";
  public static String FAILED = "1";
  private String errCode;
  private String errMsg;
  private Boolean status;
  private Object data;
  private String toolType;

  public BaseResult() {
    this.errCode = SUCCESS;
    this.errMsg = SUCCESS_MSG;
    this.status = true;
  }

  public BaseResult(Object data) {
    this.errCode = SUCCESS;
    this.errMsg = SUCCESS_MSG;
    this.status = true;
    this.data = data;
  }

  /**
   * Sets only the code and the message. status and data stay null, so getStatus returns null here
   * rather than false, even for a failure code.
   */
  public BaseResult(String errCode, String errMsg) {
    this.errCode = errCode;
    this.errMsg = errMsg;
  }

  /**
   * Starts from the success constructor, so errMsg keeps "ok" unless the one-argument overload
   * replaces it.
   */
  public static BaseResult fail() {
    BaseResult br = new BaseResult();
    br.setErrCode(FAILED);
    br.setStatus(false);
    return br;
  }

  public static BaseResult fail(String errMsg) {
    BaseResult br = fail();
    br.setErrMsg(errMsg);
    return br;
  }

  public String getErrCode() {
    return errCode;
  }

  public void setErrCode(String errCode) {
    this.errCode = errCode;
  }

  public String getErrMsg() {
    return errMsg;
  }

  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }

  public Object getData() {
    return data;
  }

  public Boolean getStatus() {
    return status;
  }

  public void setStatus(Boolean status) {
    this.status = status;
  }

  public void setData(Object data) {
    this.data = data;
  }


  public String getToolType() {
    return toolType;
  }

  public void setToolType(String toolType) {
    this.toolType = toolType;
  }

  /**
   * Returns true for any text fastjson can parse, not only JSON objects. A JSONException yields
   * false.
   */
  public  boolean isJSONValid(String json  ) {

    try {
      JSON.parse(json);
      return true;
    } catch (JSONException ex) {
      return false;
    }
  }

  /**
   * serialize = false keeps this derived view out of the JSON written for the result, so the
   * payload is not emitted a second time under another key.
   */
  @JSONField(serialize = false)
  public JSONObject getDataAsJSONObject() {
    // If data is the String {"a":1}, the text parses and the cast returns that object. A bean
    // whose toString is not JSON falls through to toJSONString and is then reparsed into a
    // JSONObject.
    Boolean isJson  =isJSONValid( String.valueOf(data));
    if(isJson){
      return  (JSONObject) JSON.parse(String.valueOf(data));
    }
    return JSON.parseObject(JSON.toJSONString(data));

  }


}
