/*
 * Pairs one target object with a map from string keys to reflected Method objects, which is filled
 * through getMethods and read back by key through getMethod.
 */
package com.bramevio.messagenotifi.channelhandler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 一个@Path handler对象及其按key注册的@Path方法
public class Bean {

    private Object target;
    /**
     * A ConcurrentHashMap, so getMethod returns null for an unregistered key and throws on a null
     * key.
     */
    private Map<String, Method> methods = new ConcurrentHashMap<>();

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Map<String, Method> getMethods() {
        return methods;
    }

    public Method getMethod(String key) {
        return methods.get(key);
    }
}
