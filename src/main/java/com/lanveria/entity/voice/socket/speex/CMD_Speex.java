package com.lanveria.entity.voice.socket.speex;

/**
 * The voice server's state: 8193, the command of its login answer, once logged in; 0 when not.
 */
public class CMD_Speex {

    public static volatile int voiceServerState = 0;
}
