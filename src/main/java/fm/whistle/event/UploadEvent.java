/*
 * Event carrying an integer upload status that is final once constructed.
 */
package fm.whistle.event;

public final class UploadEvent {

    public final int status;

    public UploadEvent(int status) {
        this.status = status;
    }
}
