/*
 * WebSocket endpoint at /ws/debug/{token} that echoes back what it receives. On open it reports
 * the path token, a client CN taken from the request parameters and the session id. Each text
 * message is sent back wrapped in brackets, and closing sends a final Close text.
 */
package net.dratenix.nojs.websocket;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.PathParam;
import jakarta.websocket.server.ServerEndpoint;

import java.io.IOException;
import java.util.List;
import java.util.Map;

@ServerEndpoint("/ws/debug/{token}")
public class DebugEndpoint
{
	private Map<String, List<String>> params;

	@OnOpen
	public void onOpen(final @PathParam("token") String token, Session session) {
		// The CN stays empty when the x-ssl-client-cn query parameter is absent; when that
		// parameter is repeated, only its first value is used.
		String clientCn="";
		if (session.getRequestParameterMap() != null &&
				null!=session.getRequestParameterMap().get("x-ssl-client-cn"))
			clientCn = session.getRequestParameterMap().get("x-ssl-client-cn").get(0);
		try{session.getBasicRemote().sendText("OPEN with token:["+token+"]and CN=["+clientCn+"]session:["+session.getId()+"]");}catch(IOException e){}
	}

	@OnMessage
	public void onMessage(Session session, String message) {
		try
		{
			session.getBasicRemote().sendText("You sent ["+message+"]");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@OnClose
	public void onClose(Session session) throws IOException {
		session.getBasicRemote().sendText("Close");
	}

	@OnError
	public void onError(Session session, Throwable throwable) {
	}
}
