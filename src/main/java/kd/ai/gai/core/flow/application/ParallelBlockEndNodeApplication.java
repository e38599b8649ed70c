/*
 * Closes one batch of a parallel block. Each instance is built with its own parallelIndex and
 * writes the value of its mapped output into slot parallelIndex of a JSON string array. That array
 * is kept in FlowMemoryData under the chat session and this node's property name. Concurrent
 * batches go through one lock shared by every instance of this class, so each read, modify and put
 * of the array happens as a unit. The array is sized from the parallel limit variable on the first
 * write, and the merge node later reads the finished array.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowMemoryData;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.flow.VirtualAction;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.misc.LockFactory;
import kd.ai.gai.flow.script.Script;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class ParallelBlockEndNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(ParallelBlockEndNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private ParallelAction action;
    private int parallelIndex;

    public ParallelBlockEndNodeApplication(Context context, Flow gaiFlow, ParallelAction action, int parallelIndex) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
        this.parallelIndex = parallelIndex;
    }

    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public void invoke(Execution e) {
        long start = System.currentTimeMillis();

        initExecEnv(context, action, gaiFlow, e);

        Map<String, Object> scriptCtx = new HashMap<>(10);
        scriptCtx.putAll(Constant.ENGINE.scriptCtx);
        scriptCtx.put("parallelBlockNodeName", String.valueOf(action.getName()));
        // parallelIndex is spliced into the script text as a literal, while the node name is
        // passed through scriptCtx, so each batch compiles its own script string; evaluating it
        // only prints a trace line.
        String code = "println('parallelBlockEnd, nodeName:' + parallelBlockNodeName + ' parallelArrayIndex:" + parallelIndex + "');";
        Script script = GaiScript.compile(code, scriptCtx);
        script.eval(scriptCtx);

        // The key is a fixed string that is not tied to the action or session, so every end node
        // of every flow waits on the same lock.
        String lockKey = ParallelBlockEndNodeApplication.class.getSimpleName()+"_getOutputVarLockKey";
        LockFactory.Lock lock = LockFactory.INSTANCE.get().getLock(lockKey);
        try {
            this.assemblyOutputListWithLock(e, lock, lockKey, start);
        } finally {
            // close runs even when the lock timed out or the assembly threw; unLock inside the
            // helper runs only when tryLock succeeded.
            lock.close();
        }

        cacheDebugVarValue(this.context, this.gaiFlow, this.action.getId(), e);
    }

    /**
     * 在分布式锁中组合出参数：将每批次的结果按照批次的执行顺序组合成结果数组
     */
    private void assemblyOutputListWithLock(Execution e, LockFactory.Lock lock, String lockKey, long start){
        // Waits up to the 600000 timeout; if the lock is not acquired, nothing is cached and the
        // LOCK_TIMEOUT error reports that same value and the key.
        boolean acquired = lock.tryLock(600000);
        if(acquired) {
            try {
                Map<String, String> bizResult = new HashMap<>();
                bizResult.put("parallelIndex", String.valueOf(this.parallelIndex));

                List<Var> outputVars = this.action.getOutputVars();
                List<VarMapper> outParamMap = this.action.getOutParamMap();
                if (outputVars != null && !outputVars.isEmpty()) {
                    // Keyed by the end node's own output var name; if two mappers share an in-var
                    // name the later one wins, and outputs with no mapper are skipped without
                    // touching the cache.
                    Map<String, VarMapper> inVarNameOutParamMap = outParamMap != null ? outParamMap.stream().collect(Collectors.toMap(VarMapper::getInVarName, Function.identity(), (key1, key2) -> key2)) : Collections.emptyMap();

                    outputVars.forEach(var -> {
                        VarMapper varMapper = inVarNameOutParamMap.get(var.getName());
                        if (varMapper != null) {
                            List<String> outputList = null;
                            int outNodeId = varMapper.getOutNodeId();
                            String outPropertyName = FlowUtils.getPropertyName(outNodeId, varMapper.getOutVarName());
                            String outputValue = FlowUtils.getVarValue(this.context, outPropertyName, e);

                            String propertyName = FlowUtils.getPropertyName(this.action.getId(), var.getName());
                            String outputListStr = FlowMemoryData.getCache(this.context.getChatSessionId(), propertyName);
                            // An existing array means another batch already wrote to it; its slots
                            // are kept and only this batch's slot changes.
                            if (StringUtils.isNotEmpty(outputListStr)) {
                                outputList = JSONObject.parseArray(outputListStr, String.class);
                            } else {
                                //如果结果数组为空的话，按并行运行数量初始化结果数组
                                String parallelLimitVar = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, Constant.ENGINE.PARALLEL_LIMIT, this.action.getId());
                                // The limit variable must hold an Integer, since the cast unboxes
                                // it; a limit of 3 gives ["", "", ""].
                                int parallelLimit = (int) e.get(parallelLimitVar);
                                outputList = new ArrayList<>(Collections.nCopies(parallelLimit, ""));
                            }
                            // Example with a limit of 3: batch 1 finishing first with "b" stores
                            // ["", "b", ""], then batch 0 with "a" stores ["a", "b", ""], and
                            // unfinished slots stay empty strings. An index at or past the array
                            // length would throw; the start node terminates such batches before
                            // they get here.
                            outputList.set(this.parallelIndex, outputValue);

                            FlowMemoryData.putCache(this.context.getChatSessionId(), propertyName, JSONObject.toJSONString(outputList));

                            bizResult.put(var.getName(), JSONObject.toJSONString(outputList));
                        }
                    });
                }

                // The trace is saved while the lock is still held and records the whole array as
                // it stood after this batch's write.
                VirtualAction virtualAction = new VirtualAction(this.action.getId(), e.getDefine().getTitle());
                this.saveTraceLog(this.context, this.gaiFlow, virtualAction, null, start, bizResult);
            } finally {
                lock.unLock();
            }
        } else {
            throw CommonError.LOCK_TIMEOUT.create(String.valueOf(600000), lockKey);
        }
    }

}
