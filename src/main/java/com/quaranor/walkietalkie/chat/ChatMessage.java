package com.quaranor.walkietalkie.chat;

/**
 * One line of the text chat. isReceived is true for a message from the peer, false for one sent.
 */
public class ChatMessage {
    public String sender;
    public String receiver;
    public String body;
    public boolean isReceived;

    public ChatMessage(String sender, String receiver, String body, boolean isReceived) {
        this.sender = sender;
        this.receiver = receiver;
        this.body = body;
        this.isReceived = isReceived;
    }
}
