/*
 * Marks a chat message as a video; adds nothing to ChatMessage.
 */
package messages;

import beltavel.main.chat.ChatMessage;

public class VideoChatMessage extends ChatMessage {
}
