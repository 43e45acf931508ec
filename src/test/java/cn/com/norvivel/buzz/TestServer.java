package cn.com.norvivel.buzz;

import buzzserver.BuzzServer;

/** The server's stand-in on a free local port, with the app pointed at it. */
public final class TestServer {
    private TestServer() {
    }

    public static BuzzServer start() throws Exception {
        BuzzServer server = new BuzzServer(0).start();
        System.setProperty("buzz.server", server.baseUrl());
        return server;
    }
}
