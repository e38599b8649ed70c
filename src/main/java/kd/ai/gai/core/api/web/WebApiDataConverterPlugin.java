/*
 * A bill list plugin that tests the conversion service from two toolbar buttons. Clicking `webapi`
 * converts the sample creation data and saves a new bill. Clicking `webapi_edit` converts the
 * sample change data against a fixed bill id and saves the result. Both paths resolve the form and
 * app ids from the current view, call the service through `IGPTService.invokeGptAction`, and save
 * the returned `DynamicObject` with the `save` operation.
 */
package kd.ai.gai.core.api.web;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.gptas.webapi.ConversionResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * WEB API数据转换插件
 * 用于测试WebApiDataConvertService的功能
 */
public class WebApiDataConverterPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes to item clicks on the `tbmain` toolbar, so that its buttons reach
        // `itemClick`.
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The two checks are independent `if`s. A key other than `webapi` or `webapi_edit` does
        // nothing.
        if (evt.getItemKey().equals("webapi")) {
            Map<String, Object> inputData = WebApiDataConverterExample.getApiData();
            saveDynamicObject(inputData);
        }
        if (evt.getItemKey().equals("webapi_edit")) {
            Map<String, Object> inputData = WebApiDataConverterExample.getModifyApiData();
            updateDynamicObject(inputData);
        }
    }

    /**
     * 新增单据数据
     */
    private void saveDynamicObject(Map<String, Object> inputData) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        // On a list view the list's form id is not the bill's form, so the bill form id is used
        // for conversion and saving.
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listshowparameter = (ListShowParameter) formShowParameter;
            formId = listshowparameter.getBillFormId();
        }
        String appId = formShowParameter.getAppId();
        // When the view has no app id, it is looked up from the form metadata cache using the
        // resolved form id.
        if (StringUtils.isBlank(appId)) {
            appId = FormMetadataCache.getFormAppId(formId);
        }

        // The service class name and the method name are passed as strings, with the arguments
        // nested as `{formId, appId, inputData}`. The result is cast to `ConversionResult`.
        ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction", new Object[]{
                "kd.bos.gptas.webapi.WebApiDataConvertService", "convertData", new Object[]{formId, appId, inputData}});

        // 保存单据
        SaveServiceHelper.saveOperate("save", formId, new DynamicObject[]{result.getData()});
    }

    /**
     * 更新单据数据
     */
    private void updateDynamicObject(Map<String, Object> inputData) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listshowparameter = (ListShowParameter) formShowParameter;
            formId = listshowparameter.getBillFormId();
        }
        String appId = formShowParameter.getAppId();
        if (StringUtils.isBlank(appId)) {
            appId = FormMetadataCache.getFormAppId(formId);
        }
        
        // 调用WebApiDataConvertService的convertData方法
        ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(
                appId, 
                "IGPTService", 
                "invokeGptAction", 
                new Object[]{"kd.bos.gptas.webapi.WebApiDataConvertService", "convertData", 
                        new Object[]{formId, appId, "2200281217754254336", inputData}});
        
        // 保存单据
        SaveServiceHelper.saveOperate("save", formId, new DynamicObject[]{result.getData()});
    }
}
