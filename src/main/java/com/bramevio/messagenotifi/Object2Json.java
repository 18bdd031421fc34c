/*
 * Serializes an object to a JSON string that keeps only the listed properties.
 */
package com.bramevio.messagenotifi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

public class Object2Json {

    /***
     * 对象转JSON字符串，只含fields中的属性
     * @param msg 对象
     * @param fields 属性名，逗号分隔
     */
    public static String convert(Object msg, String fields) {
        // The split pattern trims whitespace around each comma, so "a, b" keeps both a and b.
        return JSON.toJSONString(msg, new SimplePropertyPreFilter(fields.split("\\s*,\\s*")));
    }
}
