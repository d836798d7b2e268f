/*
 * Keeps one OkHttp WebSocket and forwards its lifecycle to a single optional callback, tracking a
 * ConnectStatus as it goes. connect opens a socket to a URL and marks it Connecting. The listener
 * overrides then move the status to Open, Closing or Closed and notify the callback. Text frames
 * reach the callback through onMessage2, while binary frames are not forwarded.
 */
package accessibility;

import androidx.annotation.Nullable;

import com.velrimex.barrage.utils.ConnectStatus;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketClient extends WebSocketListener {
    private static WebSocketClient instance;
    /**
     * One OkHttp client is shared by connect and reconnect.
     */
    private OkHttpClient client = new OkHttpClient.Builder().build();
    private WebSocket socket;
    private WebSocketCallback listener;
    /**
     * Starts as Closed. It is written by the caller-facing methods, by setStatus and by the socket
     * callbacks.
     */
    private ConnectStatus status = ConnectStatus.Closed;

    public static WebSocketClient getInstance() {
        if (instance == null) {
            synchronized (WebSocketClient.class) {
                instance = new WebSocketClient();
            }
        }
        return instance;
    }

    /**
     * Drops the connection at once, without a close handshake. The status becomes Closed whether
     * or not a socket existed.
     */
    public void cancelSocket() {
        if (socket != null) {
            socket.cancel();
        }
        status = ConnectStatus.Closed;
    }

    /**
     * Starts a normal close with code 1000. The status is set to Closed right away instead of
     * waiting for onClosed.
     */
    public void closeSocket() {
        if (socket != null) {
            socket.close(1000, null);
        }
        status = ConnectStatus.Closed;
    }

    /**
     * Replaces the stored socket reference. The status stays Connecting until onOpen or onFailure
     * arrives.
     */
    public void connect(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        socket = client.newWebSocket(request, this);
        status = ConnectStatus.Connecting;
    }

    public ConnectStatus getStatus() {
        return status;
    }

    /**
     * Opens a new socket with the previous socket's request and leaves the status unchanged.
     * Before the first connect it does nothing.
     */
    public void reconnect() {
        if (socket != null) {
            socket = client.newWebSocket(socket.request(), this);
        }
    }

    public void clearListener() {
        listener = null;
    }


    /**
     * Without a socket, the message is dropped without notice.
     */
    public void send(String message) {
        if (socket != null) {
            socket.send(message);
        }
    }

    public void setListener(WebSocketCallback listener) {
        this.listener = listener;
    }

    public void setStatus(ConnectStatus status) {
        this.status = status;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        status = ConnectStatus.Closed;
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        status = ConnectStatus.Closing;
    }

    /**
     * Prints the throwable, sets the status to Closed and hands the throwable to the callback.
     */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        super.onFailure(webSocket, t, response);
        t.printStackTrace();
        try {
            if (response != null && response.body() != null) {
                new StringBuilder().append("onFailure ").append(response.body().string());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        status = ConnectStatus.Closed;
        if (listener != null) {
            listener.onError(t);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String message) {
        super.onMessage(webSocket, message);
        if (listener != null) {
            listener.onMessage2(message);
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // Open is set before the callback runs, so getStatus already reports Open inside onOpen.
        status = ConnectStatus.Open;
        if (listener != null) {
            listener.onOpen();
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);
    }

    public interface WebSocketCallback {
        void onMessage2(String message);

        void onOpen();

        void onError(Throwable t);

        void onClose();
    }
}
