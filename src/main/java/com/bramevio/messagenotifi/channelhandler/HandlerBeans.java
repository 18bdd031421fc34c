/*
 * Holds the key-to-Bean registry that StartService fills and dispatches one JSON message to the
 * matching method by reflection.
 */
package com.bramevio.messagenotifi.channelhandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bramevio.messagenotifi.entity.HandlerParam;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HandlerBeans {

    /**
     * The map is concurrent, so channel threads can read it while registration writes; getBeans
     * hands out this live map.
     */
    private Map<String,Bean> beans = new ConcurrentHashMap<>();

    public Map<String, Bean> getBeans() {
        return beans;
    }

    public void setHandlerBeans(Map<String, Bean> beans) {
        this.beans = beans;
    }
    // 按消息中的c(bean的key)和m(方法的key)调用对应方法
    public String run(String msgText,String uuid) throws InvocationTargetException, IllegalAccessException {
        JSONObject json =JSON.parseObject(msgText);
        String key = json.getString("c");
        String method = json.getString("m");
        Method handlerMethod = beans.get(key).getMethod(method);
        Class[] classes = handlerMethod.getParameterTypes();
        Object result = null;
        // A method with no parameters is called bare, and one with a single parameter gets a
        // HandlerParam carrying the whole JSON and the connection id. With more parameters nothing
        // is invoked and null is returned. For example, {"c":"service","m":"wawa"} calls
        // ServiceHandler.wawa and returns its string.
        if(classes.length == 0){
            result =  handlerMethod.invoke(beans.get(key).getTarget());
        }else if(classes.length == 1){
            HandlerParam handlerParam = new HandlerParam();
            handlerParam.setMsg(json);
            handlerParam.setUuid(uuid);
            result =  handlerMethod.invoke(beans.get(key).getTarget(),handlerParam);
        }

        return result == null ? null : result.toString();
    }

}
