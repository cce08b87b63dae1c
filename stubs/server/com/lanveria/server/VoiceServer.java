package com.lanveria.server;

import com.lanveria.entity.voice.socket.speex.DataPacket_Speex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's voice server, which is not part of this repository. It speaks
 * DataPacket_Speex on a loopback port: answers login and heartbeats, and relays each clip to the
 * users of the sender's room that the clip names, the sender included when it names itself.
 * Run with "./start server VoiceServer <port>".
 */
public class VoiceServer implements Runnable {

    private final ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();

    public static void main(String[] args) throws IOException {
        VoiceServer voiceServer = new VoiceServer(Integer.parseInt(args[0]));
        System.out.println("voice server on 127.0.0.1:" + voiceServer.getPort());
        voiceServer.run();
    }

    /** Port 0 takes a free one. */
    public VoiceServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        for (Client client : clients) {
            client.socket.close();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Client client = new Client(server.accept());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "voice-client").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Client client) {
        try {
            DataInputStream in = new DataInputStream(client.socket.getInputStream());
            while (true) {
                DataPacket_Speex packet = DataPacket_Speex.allocPacket();
                byte[] head = new byte[packet.getHeaderLength()];
                in.readFully(head);
                packet.parseHeader(head);
                in.readFully(packet.getBuffer(), head.length, packet.getBodyLength());
                packet.decodePacket();
                if (packet.isClientLoginCommand()) {
                    client.mid = packet.mid;
                    client.roomId = packet.roomId;
                    clients.add(client);
                    System.out.println("login " + packet.mid + " " + packet.nick + " room " + packet.roomId);
                    client.send(DataPacket_Speex.allocPacket().writeEnd(DataPacket_Speex.SERVER_CMD_LOGIN_SUCCESS));
                } else if (packet.isClientHeartCommand()) {
                    client.send(DataPacket_Speex.allocPacket().writeEnd(DataPacket_Speex.SERVER_CMD_HEART));
                } else if (packet.isClientLogoutCommand()) {
                    System.out.println("logout " + client.mid);
                    break;
                } else if (packet.getCmd() == DataPacket_Speex.CLIENT_CMD_VOICE && !packet.isEOP() && clients.contains(client)) {
                    System.out.println("clip of " + packet.secs + " s, " + packet.data.length + " bytes from "
                            + client.mid + " to " + packet.uids);
                    DataPacket_Speex relay = DataPacket_Speex.allocPacket().writeVoice(DataPacket_Speex.SERVER_CMD_VOICE,
                            client.mid, packet.time, packet.secs, packet.uids, packet.data);
                    for (Client other : clients) {
                        if (other.roomId == client.roomId && packet.uids.contains((int) other.mid)) {
                            other.send(relay);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // the client left
        } finally {
            clients.remove(client);
            try {
                client.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static class Client {
        final Socket socket;
        long mid;
        int roomId;

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(DataPacket_Speex packet) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(packet.getBuffer(), 0, packet.getLength());
                out.flush();
            } catch (IOException e) {
                // the client is gone; its own thread cleans up
            }
        }
    }
}
