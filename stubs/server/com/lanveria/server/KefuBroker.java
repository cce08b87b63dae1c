package com.lanveria.server;

import com.lanveria.customer.service.domain.BoyimProto.ChatMessage;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessageAck;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyRequest;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyResponse;
import com.lanveria.customer.service.domain.BoyimProto.EndSession;
import com.lanveria.customer.service.domain.BoyimProto.Header;
import com.lanveria.customer.service.domain.BoyimProto.LoginRequest;
import com.lanveria.customer.service.domain.BoyimProto.LoginResponse;
import com.lanveria.customer.service.domain.BoyimProto.LogoutMessage;
import com.lanveria.customer.service.domain.BoyimProto.ShiftSession;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * Stand-in for the customer-service chat host, which can't be had here: an embedded Moquette
 * broker on 127.0.0.1 (plain and TLS) and one agent, an MQTT client with the service fid
 * SERVICE_FID, played by whoever types on the console (standard input). It answers a user's
 * login with a session and this agent, and chat-ready with the agent's info; it prints what the
 * user sends and sends each typed line to the user, keeping it for the next login while the user
 * is away. "/to gid/site/station" picks the user the console talks to (at first the last one to
 * log in), "/end" ends that user's session, "/image <file>" and "/voice <file>" send a file (kept
 * and served by KefuServer, sent as its URL), "/menu <json>" a robot menu, "/shift [fid]" moves
 * the user to another agent (SECOND_FID unless given), whom the next messages reach. Users are
 * keyed by their fid "gid/site/station".
 * KefuServer runs it beside its HTTP API; TLS uses KefuServer's key.
 */
public class KefuBroker {

	public static final String SERVICE_FID = "10/1/1";
	public static final String SECOND_FID = "10/1/2";
	public static final String AGENT_NAME = "Agent";
	private static final String TXT = "1";
	private static final String ROBOT = "7";

	/** Keeps a file where the HTTP side serves it and gives its URL. */
	public interface Media {
		String url(File file) throws IOException;
	}

	/** Set by KefuServer; the console's /image and /voice need it. */
	public Media media;

	/**
	 * One line of a stored chat, as chat/history gives it out; fromClient is 1 for the user's.
	 */
	public static class Line {
		public long id;
		public String sessionId;
		public String serviceId = SERVICE_FID;
		public int fromClient;
		public long seqId;
		public int msgType;
		public String msg;
		public long clock;
		/** Whether the user acked this agent line. */
		public boolean acked;
		String fid;
	}

	private static class User {
		String sessionId;
		String nickname = "";
		String agent = SERVICE_FID;
		boolean online;
		final List<ChatMessage> away = new ArrayList<>();
	}

	private final Server server = new Server();
	private final Map<String, User> users = new HashMap<>();
	private final List<Line> chat = new ArrayList<>();
	/** Users who logged in while the agent was busy, first in line first. */
	private final List<String> queue = new ArrayList<>();
	private MqttAsyncClient agent;
	private String current;
	private long lastSeqId;
	private int port;

	/**
	 * Starts the broker on the given ports (a free one for port 0; no TLS when tlsPort is 0) and
	 * connects the agent.
	 */
	public static KefuBroker start(int port, int tlsPort) throws Exception {
		KefuBroker broker = new KefuBroker();
		broker.open(port, tlsPort);
		return broker;
	}

	private void open(int port, int tlsPort) throws Exception {
		if (port == 0) {
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = free.getLocalPort();
			}
		}
		this.port = port;
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		p.setProperty("allow_anonymous", "true");
		if (tlsPort > 0) {
			// The stand-in's key for *.support.example, which the clients' trust store holds.
			p.setProperty("ssl_port", String.valueOf(tlsPort));
			p.setProperty("jks_path", KefuServer.keyStore.getPath());
			p.setProperty("key_store_type", "pkcs12");
			p.setProperty("key_store_password", KefuServer.PASSWORD);
			p.setProperty("key_manager_password", KefuServer.PASSWORD);
		}
		server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {

			@Override
			public String getID() {
				return "kefu-presence";
			}

			@Override
			public Class<?>[] getInterceptedMessageTypes() {
				return new Class<?>[] {InterceptDisconnectMessage.class, InterceptConnectionLostMessage.class};
			}

			@Override
			public void onDisconnect(InterceptDisconnectMessage msg) {
				away(msg.getClientID());
			}

			@Override
			public void onConnectionLost(InterceptConnectionLostMessage msg) {
				away(msg.getClientID());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
				error.printStackTrace();
			}
		}));
		agent = new MqttAsyncClient("tcp://127.0.0.1:" + port(), "kefu-agent", new MemoryPersistence());
		agent.setCallback(new MqttCallback() {

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				try {
					received(topic, message.getPayload());
				} catch (Exception e) {
					// A message the agent can't read is dropped; the agent stays connected.
					System.out.println("agent: can't read " + topic + ": " + e);
				}
			}

			@Override
			public void connectionLost(Throwable cause) {
				System.out.println("agent: connection lost: " + cause);
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		options.setMaxInflight(1000);
		// The broker may close a connection that comes in while it is still starting up: try again.
		for (int attempt = 1; ; attempt++) {
			try {
				agent.connect(options).waitForCompletion();
				break;
			} catch (MqttException e) {
				if (attempt == 5) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		agent.subscribe(new String[] {"+/+/+/act/login", "+/+/+/act/logout", "+/+/+/act/chatack",
				SERVICE_FID + "/msg/chatready", SERVICE_FID + "/msg/chat", SECOND_FID + "/msg/chatready",
				SECOND_FID + "/msg/chat"}, new int[] {1, 1, 1, 1, 1, 1, 1})
				.waitForCompletion();
	}

	/** The plain port the broker listens on. */
	public int port() {
		return port;
	}

	public void stop() {
		try {
			agent.disconnect().waitForCompletion();
			agent.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		server.stopServer();
	}

	/**
	 * The stored chat of a user, oldest first: the last limit lines before the given sequence id
	 * (all when it is 0 or less).
	 */
	public synchronized List<Line> history(String fid, long beforeSeqId, int limit) {
		List<Line> lines = new ArrayList<>();
		for (Line line : chat) {
			if (fid.equals(line.fid) && (beforeSeqId <= 0 || line.seqId < beforeSeqId)) {
				lines.add(line);
			}
		}
		return new ArrayList<>(lines.subList(Math.max(0, lines.size() - limit), lines.size()));
	}

	/**
	 * How many agent messages wait for the user's next login.
	 */
	public synchronized int offlineCount(String fid) {
		return user(fid).away.size();
	}

	/** Takes the console lines that are commands of another part (KefuFeedback's), true when it did. */
	public java.util.function.Predicate<String> commands = line -> false;

	/**
	 * Reads console lines until the end of the input.
	 */
	public void console() throws IOException, MqttException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			try {
				if (!commands.test(line))
					type(line);
			} catch (Exception e) {
				System.out.println("agent: can't do " + line + ": " + e);
			}
		}
	}

	/**
	 * One console line: a command, or text for the current user.
	 */
	public synchronized void type(String line) throws Exception {
		if (line.startsWith("/to ")) {
			current = line.substring(4).trim();
			System.out.println("agent: talking to " + current);
			return;
		}
		if (line.trim().isEmpty()) {
			return;
		}
		if (current == null) {
			System.out.println("agent: no user yet; /to gid/site/station picks one");
			return;
		}
		User user = user(current);
		String[] ids = current.split("/", 3);
		String[] command = line.split(" ", 2);
		if (command[0].equals("/shift")) {
			String to = command.length > 1 ? command[1].trim() : SECOND_FID;
			if (user.sessionId == null || (!to.equals(SERVICE_FID) && !to.equals(SECOND_FID))) {
				System.out.println("agent: no session with " + current + ", or no agent " + to);
				return;
			}
			publish(current + "/msg/shift", ShiftSession.newBuilder().setHeader(serviceHeader(user.agent))
					.setSessionId(user.sessionId).setShiftToFid(to).build().toByteArray());
			System.out.println("agent: " + current + " is sent from " + user.agent + " to " + to);
			return;
		}
		if (command[0].equals("/image") || command[0].equals("/voice") || command[0].equals("/menu")) {
			if (command[0].equals("/menu")) {
				new JSONObject(command[1]);
			}
			line = command[0].equals("/menu") ? command[1] : media.url(new File(command[1].trim()));
		}
		if (line.equals("/end")) {
			if (user.sessionId == null) {
				System.out.println("agent: no session with " + current);
				return;
			}
			publish(current + "/msg/end", EndSession.newBuilder().setHeader(serviceHeader(user.agent))
					.setSessionId(user.sessionId).setClientGid(ids[0]).setClientSiteId(ids[1])
					.setClientStationId(ids[2]).setEndType(1).build().toByteArray());
			System.out.println("agent: session " + user.sessionId + " with " + current + " ended");
			user.sessionId = null;
			next();
			return;
		}
		if (user.sessionId == null) {
			// The agent's first line starts a session; the user joins it at the next login.
			user.sessionId = "s" + System.currentTimeMillis();
		}
		// Sequence ids are times in ms, one apart at least so that each names one message.
		lastSeqId = Math.max(System.currentTimeMillis(), lastSeqId + 1);
		String type = command[0].equals("/image") ? "2" : command[0].equals("/voice") ? "3"
				: command[0].equals("/menu") ? ROBOT : TXT;
		ChatMessage message = ChatMessage.newBuilder().setHeader(serviceHeader(user.agent)).setSessionId(user.sessionId)
				.setSeqId(lastSeqId).setType(type).setMsg(line).build();
		if (user.online) {
			store(current, user.sessionId, 0, message);
			publish(current + "/msg/chat", message.toByteArray());
		} else {
			user.away.add(message);
			System.out.println("agent: " + current + " is away; kept for the next login ("
					+ user.away.size() + " waiting)");
		}
	}

	private synchronized void received(String topic, byte[] payload) throws Exception {
		if (topic.endsWith("/act/login")) {
			String fid = topic.substring(0, topic.length() - "/act/login".length());
			String to = LoginRequest.parseFrom(payload).getDestServiceFid();
			if (to.equals(SERVICE_FID) || to.equals(SECOND_FID)) {
				user(fid).agent = to;
			}
			if (!queue.contains(fid)) {
				queue.add(fid);
			}
			next();
		} else if (topic.endsWith("/act/logout")) {
			LogoutMessage logout = LogoutMessage.parseFrom(payload);
			System.out.println("agent: " + fidOf(logout.getHeader()) + " logged out (end type "
					+ logout.getEndType() + ")");
			away(fidOf(logout.getHeader()));
		} else if (topic.endsWith("/act/chatack")) {
			List<Long> seqIds = ChatMessageAck.parseFrom(payload).getSeqIdsList();
			for (Line line : chat) {
				line.acked |= line.fromClient == 0 && seqIds.contains(line.seqId);
			}
			System.out.println("agent: " + topic.substring(0, topic.length() - "/act/chatack".length())
					+ " acked " + seqIds);
		} else if (topic.endsWith("/msg/chatready")) {
			ChatReadyRequest request = ChatReadyRequest.parseFrom(payload);
			String fid = fidOf(request.getHeader());
			user(fid).nickname = new JSONObject(request.getClientInfo()).optString("nickname");
			publish(fid + "/msg/chatreadyresp", ChatReadyResponse.newBuilder().setCode(1)
					.setServiceInfo(new JSONObject().put("nickname", topic.startsWith(SERVICE_FID + "/") ? AGENT_NAME
							: AGENT_NAME + " " + topic.substring(0, topic.indexOf("/msg/"))).put("avatarUri", "")
							.put("ext", "").toString()).build().toByteArray());
			System.out.println("agent: " + fid + " (" + user(fid).nickname + ") is ready to chat");
		} else if (topic.endsWith("/msg/chat")) {
			ChatMessage message = ChatMessage.parseFrom(payload);
			String fid = fidOf(message.getHeader());
			store(fid, message.getSessionId(), 1, message);
			String agent = topic.substring(0, topic.indexOf("/msg/"));
			String text = message.getMsg();
			if (ROBOT.equals(message.getType())) {
				JSONObject link = new JSONObject(text);
				text = "link \"" + link.optString("text") + "\", value " + link.opt("value");
			}
			System.out.println(fid + " " + user(fid).nickname + (agent.equals(SERVICE_FID) ? "" : " (to " + agent + ")") + ": "
					+ (TXT.equals(message.getType()) || ROBOT.equals(message.getType()) ? "" : "[type " + message.getType() + "] ") + text);
		}
	}

	private synchronized void away(String fid) {
		if (users.containsKey(fid)) {
			users.get(fid).online = false;
		}
		queue.remove(fid);
		try {
			next();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The agent serves one user at a time: the first in line gets the session once no other user
	 * is online in one; the others hear their place in line.
	 */
	private void next() throws MqttException {
		for (Map.Entry<String, User> other : users.entrySet()) {
			if (other.getValue().online && other.getValue().sessionId != null && !queue.contains(other.getKey())) {
				for (int i = 0; i < queue.size(); i++) {
					publish(queue.get(i) + "/msg/loginresp", LoginResponse.newBuilder().setCode(4).setWaitCount(i + 1)
							.build().toByteArray());
					System.out.println("agent: " + queue.get(i) + " waits, number " + (i + 1) + " in line");
				}
				return;
			}
		}
		if (queue.isEmpty()) {
			return;
		}
		String fid = queue.remove(0);
		User user = user(fid);
		if (user.sessionId == null) {
			user.sessionId = "s" + System.currentTimeMillis();
		}
		user.online = true;
		current = fid;
		String[] service = user.agent.split("/");
		publish(fid + "/msg/loginresp", LoginResponse.newBuilder().setCode(1).setSessionId(user.sessionId)
				.setServiceGid(service[0]).setServiceSiteId(service[1]).setServiceStationId(service[2])
				.setOffmsgNum(user.away.size()).build().toByteArray());
		for (ChatMessage message : user.away) {
			store(fid, user.sessionId, 0, message);
			publish(fid + "/msg/chatoff", message.toByteArray());
		}
		System.out.println("agent: " + fid + " logged in, session " + user.sessionId + ", "
				+ user.away.size() + " kept message(s) delivered" + (user.agent.equals(SERVICE_FID) ? "" : ", agent " + user.agent));
		user.away.clear();
		next();
	}

	private User user(String fid) {
		User user = users.get(fid);
		if (user == null) {
			users.put(fid, user = new User());
		}
		return user;
	}

	private void store(String fid, String sessionId, int fromClient, ChatMessage message) {
		Line line = new Line();
		line.id = chat.size() + 1;
		line.sessionId = sessionId;
		line.fromClient = fromClient;
		line.seqId = message.getSeqId();
		line.msgType = Integer.parseInt(message.getType());
		line.msg = message.getMsg();
		line.serviceId = user(fid).agent;
		line.clock = System.currentTimeMillis();
		line.fid = fid;
		chat.add(line);
	}

	private void publish(String topic, byte[] payload) throws MqttException {
		agent.publish(topic, payload, 1, false);
	}

	private static Header serviceHeader(String agent) {
		String[] service = agent.split("/");
		return Header.newBuilder().setGid(service[0]).setSiteId(service[1]).setStationId(service[2]).build();
	}

	private static String fidOf(Header header) {
		return header.getGid() + "/" + header.getSiteId() + "/" + header.getStationId();
	}
}
