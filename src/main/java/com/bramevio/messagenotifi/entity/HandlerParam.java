/*
 * A plain mutable holder that pairs a fastjson JSONObject with a string id; both fields are null
 * until their setters run.
 */
package com.bramevio.messagenotifi.entity;

import com.alibaba.fastjson.JSONObject;

// 传给handler方法的参数：客户端消息和连接id
public class HandlerParam {

    private JSONObject msg;
    private String uuid;

    public JSONObject getMsg() {
        return msg;
    }

    public void setMsg(JSONObject msg) {
        this.msg = msg;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
