// Stand-in for the remote sender app, written from the viewer's side only: it connects to the
// viewer's control WebSocket, prints every message it receives, and sends each JSON command given to
// it, one per argument (or one per line of standard input when there are none). JDK only:
//   java stubs/RemoteSender.java '{"action":"stop"}'
// -Dviewer.url=ws://host:port/path points it at another viewer than ws://127.0.0.1:8081/control.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletionStage;

public class RemoteSender {
    public static void main(String[] args) throws Exception {
        String url = System.getProperty("viewer.url", "ws://127.0.0.1:8081/control");
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(url), new WebSocket.Listener() {
                    private final StringBuilder message = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        message.append(data);
                        if (last) {
                            System.out.println("< " + message);
                            message.setLength(0);
                        }
                        webSocket.request(1);
                        return null;
                    }
                })
                .join();
        System.out.println("connected to " + url);
        List<String> commands = args.length > 0
                ? List.of(args)
                : new BufferedReader(new InputStreamReader(System.in)).lines().toList();
        for (String command : commands) {
            if (command.isBlank()) continue;
            System.out.println("> " + command);
            socket.sendText(command, true).join();
            Thread.sleep(500);
        }
        Thread.sleep(1500);
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
    }
}
