package com.lanveria.customer.service.main;

/**
 * One chat's settings, built from the bundle enterChat hands the chat screen (Builder), and what
 * the session learns on the way: the session id, the agent's fid and the agent's name and
 * avatar. The SSL key, nickname, extra info and the agent's ext are taken and not kept: nothing
 * reads them. The user's id on the service (client id) is the station id.
 */
public class ClientConfig {

	private final String host;
	private final String port;
	private String gameId;
	private String siteId;
	private String stationId;
	private String role;
	private int qos;
	private boolean cleanSession;
	private int keepAliveInterval;
	private int timeout;
	private boolean retained;
	private boolean ssl;
	private String userName = "";
	private String userPwd = "";
	private String avatar;
	private boolean appear;
	private boolean inform;
	private boolean comment;
	private String commentShow;
	private boolean timeOrder;
	private boolean contactMode;
	private String token = "";

	private String sessionId = "";
	private String serviceGid = "";
	private String serviceSiteId = "";
	private String serviceStationId = "";
	private String nickname = "";
	private String avatarUri;

	private ClientConfig(String host, String port) {
		this.host = host;
		this.port = port;
	}

	public static class Builder {

		private final ClientConfig config;

		public Builder(String host, String port) {
			config = new ClientConfig(host, port);
		}

		public Builder setGameId(String gameId) {
			config.gameId = gameId;
			return this;
		}

		public Builder setSiteId(String siteId) {
			config.siteId = siteId;
			return this;
		}

		public Builder setStationId(String stationId) {
			config.stationId = stationId;
			return this;
		}

		public Builder setRole(String role) {
			config.role = role;
			return this;
		}

		public Builder setQos(int qos) {
			config.qos = qos;
			return this;
		}

		public Builder setCleanSession(boolean cleanSession) {
			config.cleanSession = cleanSession;
			return this;
		}

		public Builder setKeepAliveInterval(int keepAliveInterval) {
			config.keepAliveInterval = keepAliveInterval;
			return this;
		}

		public Builder setTimeout(int timeout) {
			config.timeout = timeout;
			return this;
		}

		public Builder setRetained(boolean retained) {
			config.retained = retained;
			return this;
		}

		public Builder setSsl(boolean ssl) {
			config.ssl = ssl;
			return this;
		}

		public Builder setSslKey(String sslKey) {
			return this;
		}

		public Builder setUserName(String userName) {
			config.userName = userName == null ? "" : userName;
			return this;
		}

		public Builder setUserPwd(String userPwd) {
			config.userPwd = userPwd == null ? "" : userPwd;
			return this;
		}

		public Builder setNickName(String nickName) {
			return this;
		}

		public Builder setAvatarUri(String avatarUri) {
			config.avatar = avatarUri;
			config.avatarUri = avatarUri;
			return this;
		}

		public Builder setAppear(boolean appear) {
			config.appear = appear;
			return this;
		}

		public Builder setInform(boolean inform) {
			config.inform = inform;
			return this;
		}

		public Builder setComment(boolean comment) {
			config.comment = comment;
			return this;
		}

		public Builder setExtraInfo(String extraInfo) {
			return this;
		}

		public Builder setCommentShow(String commentShow) {
			config.commentShow = commentShow;
			return this;
		}

		public Builder setTimeOrder(boolean timeOrder) {
			config.timeOrder = timeOrder;
			return this;
		}

		public Builder setContactMode(boolean contactMode) {
			config.contactMode = contactMode;
			return this;
		}

		/** The access token the HTTP calls send, "" on the plain path. */
		public Builder setToken(String token) {
			config.token = token == null ? "" : token;
			return this;
		}

		public ClientConfig build() {
			return config;
		}
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getGameId() {
		return gameId;
	}

	public String getGid() {
		return gameId;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getStationId() {
		return stationId;
	}

	public String getClientId() {
		return stationId;
	}

	public String getUserId() {
		return stationId;
	}

	public String getRole() {
		return role;
	}

	public int getQos() {
		return qos;
	}

	public Boolean getRetained() {
		return retained;
	}

	public boolean isCleanSession() {
		return cleanSession;
	}

	public boolean isSsl() {
		return ssl;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	/** Whether the menu shows the appeal, report and advise entries. */
	public boolean isAppear() {
		return appear;
	}

	public boolean isInform() {
		return inform;
	}

	public boolean isComment() {
		return comment;
	}

	/** Whether the advice form asks for a contact (the bundle's contactMode). */
	public boolean isContactEnabled() {
		return contactMode;
	}

	/** "phone" or "email": what contact the advice form asks for (commentShow). */
	public String getContactType() {
		return commentShow;
	}

	/** Whether the date wheels read year first, else day first (timeOrder). */
	public boolean isYearFirst() {
		return timeOrder;
	}

	public String getToken() {
		return token;
	}

	public boolean isTokenRequired() {
		return !token.isEmpty();
	}

	/** Messages show their time as the clock reads it, not as a day; no setting turns this on. */
	public boolean isRealtimeEnabled() {
		return false;
	}

	/** "1" keeps no messages in the local store; no setting asks for that, so they are kept. */
	public String getStorageMode() {
		return "0";
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getServiceGameId() {
		return serviceGid;
	}

	public void setServiceGid(String serviceGid) {
		this.serviceGid = serviceGid;
	}

	public String getServiceSiteId() {
		return serviceSiteId;
	}

	public void setServiceSiteId(String serviceSiteId) {
		this.serviceSiteId = serviceSiteId;
	}

	public String getServiceStationId() {
		return serviceStationId;
	}

	public void setServiceStationId(String serviceStationId) {
		this.serviceStationId = serviceStationId;
	}

	/** The agent's name, once the agent is known. */
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/** The user's own avatar: a URL, or a local file until it is uploaded. */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/** The user's avatar as given, then the agent's once the agent is known. */
	public String getAvatarUri() {
		return avatarUri;
	}

	public void setAvatarUri(String avatarUri) {
		this.avatarUri = avatarUri;
	}

	public void setExt(String ext) {
	}
}
