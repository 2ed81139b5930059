package beltavel.main.chat;

// A message of a chat; the subclasses in package messages give its kind.
public class ChatMessage {
}
