/*
 * A one-method interface whose implementers receive the accepted picture's path.
 */
package app.util;

// Called when a picture passes moderation.
public interface ModerationCallback {
    void onPictureAccepted(String imagePath);
}
