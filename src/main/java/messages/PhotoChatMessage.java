/*
 * Marks a chat message as a photo; adds nothing to ChatMessage.
 */
package messages;

import beltavel.main.chat.ChatMessage;

public class PhotoChatMessage extends ChatMessage {
}
