// Host example (stand-in host, not the host's code): plays the host's part for one call into the project and prints
// the result as JSON. Usage, with optional first "--data <rows.json>" (entity number -> rows to store first; repeatable):
//   action  <IGPTAction class> <action> <params.json>       through IGPTService.invokeGptAction
//   service <cloud> <app> <service> <method> <args.json>    through DispatchServiceHelper
//   task    <AbstractTask class> <params.json>              run as the scheduler runs it
//   static  <class> <method> <args.json>                    a public static method the host calls directly (args: JSON array)
//   flow    <processId> <userInput> <inParams.json> [reply...]  start a stored flow, answer AskUser/breakpoint waits
//   list    <list plug-in class> <bill form id> <item key>...  click toolbar items of the bill's list, print its rows
//   formaction <IGPTFormAction class> <form id> <action> <params.json>  open a page of the form, run the action on it
package example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class HostExample {

    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        List<String> rows = new ArrayList<>();
        while (a.size() > 1 && "--data".equals(a.get(0))) {
            rows.add(read(a.get(1)));
            a = a.subList(2, a.size());
        }
        int status = 0;
        try {
            // the request context of the settings (host.properties: user, account, tenant; fresh request and trace ids)
            RequestContext ctx = RequestContext.get();
            for (String r : rows) {
                storeRows(JSON.parseObject(r));
            }
            System.out.println(JSON.toJSONString(call(a, ctx), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            status = 2;
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        System.exit(status);
    }

    private static Object call(List<String> a, RequestContext ctx) throws Exception {
        String kind = a.isEmpty() ? "" : a.get(0);
        if ("action".equals(kind) && a.size() == 4) {
            Map<String, String> params = JSON.parseObject(read(a.get(3)), new TypeReference<Map<String, String>>() { });
            return DispatchServiceHelper.invokeBOSService(ctx.getAccountId(), "IGPTService", "invokeGptAction",
                    new Object[]{a.get(1), "invokeAction", new Object[]{a.get(2), params}});
        }
        if ("service".equals(kind) && a.size() == 6) {
            Object[] callArgs = JSON.parseArray(read(a.get(5))).toArray();
            return DispatchServiceHelper.invokeBizService(a.get(1), a.get(2), a.get(3), a.get(4), callArgs);
        }
        if ("task".equals(kind) && a.size() == 3) {
            AbstractTask task = (AbstractTask) TypesContainer.createInstance(a.get(1));
            task.run(ctx, JSON.parseObject(read(a.get(2))));
            return task.getTaskInfo();
        }
        if ("static".equals(kind) && a.size() == 4) {
            Object[] callArgs = JSON.parseArray(read(a.get(3))).toArray();
            for (Method m : Class.forName(a.get(1)).getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(a.get(2)) && m.getParameterCount() == callArgs.length) {
                    for (int i = 0; i < callArgs.length; i++) {
                        callArgs[i] = TypeUtils.cast(callArgs[i], m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                    }
                    try {
                        return m.invoke(null, callArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
            throw new IllegalArgumentException("no public static " + a.get(2) + " with " + callArgs.length + " parameters in " + a.get(1));
        }
        if ("flow".equals(kind) && a.size() >= 4) {
            return example.flow.FlowHost.run(Long.parseLong(a.get(1)), a.get(2),
                    JSON.parseObject(read(a.get(3)), new TypeReference<Map<String, String>>() { }), a.subList(4, a.size()));
        }
        if ("list".equals(kind) && a.size() >= 4) {
            return example.tools.ListHost.click(a.get(1), a.get(2), a.subList(3, a.size()));
        }
        if ("formaction".equals(kind) && a.size() == 5) {
            kd.bos.form.FormShowParameter page = new kd.bos.form.FormShowParameter();
            page.setFormId(a.get(2));
            String pageId = kd.bos.mvc.SessionManager.getCurrent().openView(page).getPageId();
            Map<String, String> params = JSON.parseObject(read(a.get(4)), new TypeReference<Map<String, String>>() { });
            return DispatchServiceHelper.invokeBOSService(ctx.getAccountId(), "IGPTService", "invokeGptAction",
                    new Object[]{a.get(1), "invokeAction", new Object[]{pageId, a.get(3), params}});
        }
        throw new IllegalArgumentException("usage: [--data rows.json] action <IGPTAction class> <action> <params.json>\n"
                + "     | [--data rows.json] service <cloud> <app> <service> <method> <args.json>\n"
                + "     | [--data rows.json] task <AbstractTask class> <params.json>\n"
                + "     | [--data rows.json] static <class> <method> <args.json>\n"
                + "     | [--data rows.json] flow <processId> <userInput> <inParams.json> [reply...]\n"
                + "     | [--data rows.json] list <list plug-in class> <bill form id> <item key>...\n"
                + "     | [--data rows.json] formaction <IGPTFormAction class> <form id> <action> <params.json>");
    }

    /** Stores the rows of each entity (field -> value; an entry -> array of entry rows) through the data helpers. */
    public static void storeRows(JSONObject byEntity) {
        for (String entity : byEntity.keySet()) {
            JSONArray list = byEntity.getJSONArray(entity);
            DynamicObject[] objs = new DynamicObject[list.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(objs[i], list.getJSONObject(i));
            }
            SaveServiceHelper.save(objs);
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getValue() instanceof JSONArray && obj.get(e.getKey()) instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(e.getKey());
                for (Object entryRow : (JSONArray) e.getValue()) {
                    fill(entries.addNew(), (JSONObject) entryRow);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
