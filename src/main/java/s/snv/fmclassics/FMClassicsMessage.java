/*
 * A plain, mutable holder for one pushed message: its id, title, text, optional image address and
 * link, a timestamp and a read flag. Values come either all at once through the seven-argument
 * constructor or one by one through the setters.
 */
package s.snv.fmclassics;

/**
 * One pushed message as MessageStorage keeps it and MessagesActivity shows it.
 */
public class FMClassicsMessage {

    private String id;
    private String title;
    private String message;
    private String imageUrl;
    private String link;
    private long timestamp;
    /**
     * A freshly received message is expected to be stored with this false; it is what the unread
     * count is built from.
     */
    private boolean read;

    /**
     * Leaves every string null, the timestamp zero and read false until the setters fill them.
     */
    public FMClassicsMessage() {
    }

    public FMClassicsMessage(String id, String title, String message, String imageUrl, String link, long timestamp, boolean read) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.link = link;
        this.timestamp = timestamp;
        this.read = read;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
