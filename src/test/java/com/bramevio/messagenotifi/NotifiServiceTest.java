/*
 * Each test starts a fresh NotifiService on a free port with the groups news and sport, then
 * connects JDK WebSocket clients to /ws. A client joins groups by sending a JSON object with a
 * groupNames array. The tests check which frames each client receives and read group membership
 * directly from connectStatus.groupMap. Because the client's queue, await and members poll
 * asynchronous state, their timeouts bound each test to a few seconds per step.
 */
package com.bramevio.messagenotifi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.UnpooledByteBufAllocator;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * NotifiService as an application embeds it, with the JDK WebSocket client as the browser.
 * Names run in order, so clientsConnectingTogether... runs first, while the channel setup is still
 * cold and slow: that is when channels set up at the same moment overlapped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotifiServiceTest {

    private NotifiService service;
    private int port;
    /**
     * Completion callbacks run on HttpClient threads, so additions are made under
     * synchronized(clients); stop aborts every socket in the list.
     */
    private final List<Client> clients = new ArrayList<>();

    // Collects the text frames that one WebSocket client receives.
    private static class Client implements WebSocket.Listener {
        /**
         * The queue is unbounded, so onText never blocks the listener thread, and next drains it
         * in arrival order.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            received.add(data.toString());
            // The JDK client delivers one more frame only per request, so leaving this out would
            // stall delivery after the first frame.
            webSocket.request(1);
            return null;
        }

        void send(String text) {
            // join waits until the frame has been sent, because the JDK client rejects a new send
            // while an earlier one is still pending.
            socket.sendText(text, true).join();
        }

        String next() throws InterruptedException {
            // poll returns null after 5 seconds with no frame, and the assertion turns that into a
            // test failure.
            String text = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("no message received", text);
            return text;
        }
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port, and the socket is closed again so the service can
        // bind to it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        service = new NotifiService();
        service.setPort(String.valueOf(port));
        service.setGroupNames(Arrays.asList("news", "sport"));
        service.init();
    }

    @After
    public void stop() {
        clients.forEach(client -> client.socket.abort());
        // The service is null here when destroyWithoutClientFreesThePort has already destroyed it.
        if (service != null) {
            service.destroy();
        }
    }

    private CompletableFuture<Client> connectAsync() {
        Client client = new Client();
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), client)
                .thenApply(socket -> {
                    client.socket = socket;
                    synchronized (clients) {
                        clients.add(client);
                    }
                    return client;
                });
    }

    private Client join(String groupNames) {
        Client client = connectAsync().join();
        client.send("{\"groupNames\":" + groupNames + "}");
        return client;
    }

    private int members(String group) {
        // A group that is missing from the map makes this throw rather than return 0.
        return service.connectStatus.groupMap.get(group).size();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // It checks up to 100 times at 50 ms intervals, about 5 seconds in all, and the final
        // check asserts.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void publishReachesOnlyTheJoinedGroup() throws Exception {
        Client reader = join("[\"news\"]");
        Client fan = join("[\"sport\"]");
        await(() -> members("news") == 1 && members("sport") == 1);
        // This is the unpooled heap usage before the pushes, so the final await shows that the
        // pushed frames released their buffers.
        long heapInUse = UnpooledByteBufAllocator.DEFAULT.metric().usedHeapMemory();

        service.publishEvent("news", "headline");
        service.publishEvent("sport", "goal");

        JSONObject news = JSON.parseObject(reader.next());
        assertEquals("news", news.getString("groupName"));
        assertEquals("headline", news.getString("msg"));
        // The sport client's first message is its own group's: the news push never reached it.
        assertEquals("goal", JSON.parseObject(fan.next()).getString("msg"));
        // Each pushed frame's buffer is freed once the group has written it.
        await(() -> UnpooledByteBufAllocator.DEFAULT.metric().usedHeapMemory() <= heapInUse);
    }

    /**
     * Field c is left out of the field list that publishes it, so the reply shows the filter is
     * applied.
     */
    public static class Row {
        public int a = 1;
        public String b = "two";
        public String c = "hidden";
    }

    @Test
    public void publishObjectSendsOnlyTheNamedFields() throws Exception {
        Client reader = join("[\"news\"]");
        await(() -> members("news") == 1);

        service.publishEvent("news", new Row(), "a,b");

        // The msg value carries the object's JSON as a string, so it is parsed a second time.
        JSONObject msg = JSON.parseObject(JSON.parseObject(reader.next()).getString("msg"));
        // A size of 2 proves that c was dropped.
        assertEquals(2, msg.size());
        assertEquals(1, msg.getIntValue("a"));
        assertEquals("two", msg.getString("b"));
    }

    @Test
    public void unknownGroupIsSkippedOnJoinAndItsPublishDropped() throws Exception {
        // The unknown group comes first, to show that it does not stop news from being joined.
        Client reader = join("[\"nope\",\"news\"]");
        await(() -> members("news") == 1);
        assertFalse(service.connectStatus.groupMap.containsKey("nope"));

        // The reader's next frame is "kept", which shows that the push to the unknown group never
        // arrived.
        service.publishEvent("nope", "lost");
        service.publishEvent("news", "kept");

        assertEquals("kept", JSON.parseObject(reader.next()).getString("msg"));
    }

    @Test
    public void closedClientLeavesAllGroups() throws Exception {
        Client reader = join("[\"news\",\"sport\"]");
        // The default group gains the connection as well, even though only news and sport were
        // named.
        await(() -> members("default") == 1 && members("news") == 1 && members("sport") == 1);

        reader.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();

        await(() -> members("default") == 0 && members("news") == 0 && members("sport") == 0);
    }

    @Test
    public void clientsConnectingTogetherEachGetTheirPush() throws Exception {
        List<CompletableFuture<Client>> connecting = new ArrayList<>();
        // All 32 handshakes start without waiting for one another.
        for (int i = 0; i < 32; i++) {
            connecting.add(connectAsync());
        }
        for (CompletableFuture<Client> future : connecting) {
            // Each connection gets 5 seconds to open, and each one then joins news.
            future.get(5, TimeUnit.SECONDS).send("{\"groupNames\":[\"news\"]}");
        }
        await(() -> members("news") == 32);

        service.publishEvent("news", "all");

        for (CompletableFuture<Client> future : connecting) {
            // Every one of the 32 clients must receive the push as its first frame.
            assertEquals("all", JSON.parseObject(future.get().next()).getString("msg"));
        }
    }

    @Test
    public void handlerMethodAnswersTheClient() throws Exception {
        Client client = connectAsync().join();

        // Each send waits for the previous one to finish, so the server receives these three
        // messages in this order.
        client.send("{\"c\":\"service\",\"m\":\"heihei\"}");
        client.send("{\"c\":\"nope\",\"m\":\"x\"}");
        client.send("{\"c\":\"service\",\"m\":\"wawa\"}");

        // heihei returns nothing and an unknown bean fails on the server only: the first reply is wawa's.
        assertEquals("哇哇哇哇sssssssss", client.next());
    }

    @Test
    public void destroyWithoutClientFreesThePort() throws Exception {
        // The service is set to null so that stop does not destroy it a second time.
        service.destroy();
        service = null;

        // A refused connection means nothing listens on the port any more, and any other error
        // keeps the loop waiting.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return false;
            } catch (ConnectException refused) {
                return true;
            } catch (Exception other) {
                return false;
            }
        });
    }
}
