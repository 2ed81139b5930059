/*
 * A ChatMessage subtype with one public flag, isVoiceNote, false by default.
 */
package messages;

import beltavel.main.chat.ChatMessage;

public class ReceivedChatMessage extends ChatMessage {
    public boolean isVoiceNote;
}
