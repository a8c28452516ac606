/*
 * Empty marker event posted by the delete-assets dialog when OK is pressed.
 */
package fm.whistle.event;

public final class DeleteAssetsEvent {
}
