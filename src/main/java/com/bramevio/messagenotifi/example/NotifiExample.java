/*
 * Drives NotifiService from the command line. It configures the service, calls init, forwards each
 * stdin line as a push, then calls destroy.
 */
package com.bramevio.messagenotifi.example;

import com.bramevio.messagenotifi.NotifiService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 示例：参数为端口和分组名，标准输入的每行"<分组> <消息>"推送到该分组，输入结束时关闭。
 */
public class NotifiExample {

    public static void main(String[] args) throws Exception {
        NotifiService notifiService = new NotifiService();
        notifiService.setPort(args.length > 0 ? args[0] : null);
        // Starting at min(1, length) drops the port argument, and with no arguments it yields an
        // empty list instead of throwing.
        notifiService.setGroupNames(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
        notifiService.init();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of 2 splits only at the first space, so "news a b" pushes "a b" to news, and
            // a line with no space pushes an empty string.
            String[] parts = line.split(" ", 2);
            notifiService.publishEvent(parts[0], parts.length > 1 ? parts[1] : "");
        }
        notifiService.destroy();
    }
}
