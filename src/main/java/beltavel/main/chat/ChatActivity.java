/*
 * Holds only a static id of the open chat, shared across the app.
 */
package beltavel.main.chat;

import androidx.appcompat.app.AppCompatActivity;

public class ChatActivity extends AppCompatActivity {
    // Id of the chat on screen; "" when none is open.
    public static String currentChatId = "";
}
