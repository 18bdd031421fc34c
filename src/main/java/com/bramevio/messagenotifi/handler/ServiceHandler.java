/*
 * Registered under the key "service", with each method keyed by its @Path key and taking a
 * HandlerParam. Only wawa returns a value, so {"c":"service","m":"wawa"} is the one call here that
 * sends a reply.
 */
package com.bramevio.messagenotifi.handler;

import com.alibaba.fastjson.JSONObject;
import com.bramevio.messagenotifi.entity.HandlerParam;
import com.bramevio.messagenotifi.entity.Path;

@Path(key ="service")
public class ServiceHandler {

    @Path(key ="add2Group")
    public void add2Group(HandlerParam handlerParam){
        JSONObject object= handlerParam.getMsg();
        object.getString("groupNames");


    }
	
	@Path(key ="heihei")
	public void heihei(HandlerParam handlerParam){
		handlerParam.getUuid();
		
	}
	@Path(key ="wawa")
	public String wawa(HandlerParam handlerParam){
		System.out.println(handlerParam.getMsg());
		return "哇哇哇哇sssssssss";
	}

}
