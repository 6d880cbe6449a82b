package co.dravilor.app;

/**
 * One activity notice. Text fields default to empty strings. Unread is null while unknown.
 */
public class Notice {
    
    private String id = "";
    private String type = "";
    private String userId = "";
    private String relId = "";
    private String preview = "";
    private String url = "";
    private String date = "";
    private String dateTimestamp = "";
    private String serverTimestamp = "";
    private Boolean unread = null;
    
    public Notice() {
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getRelId() {
        return relId;
    }
    
    public void setRelId(String relId) {
        this.relId = relId;
    }
    
    public String getPreview() {
        return preview;
    }
    
    public void setPreview(String preview) {
        this.preview = preview;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getDate() {
        return date;
    }
    
    public void setDate(String date) {
        this.date = date;
    }
    
    /**
     * Epoch seconds as text.
     */
    public String getDateTimestamp() {
        return dateTimestamp;
    }
    
    public void setDateTimestamp(String dateTimestamp) {
        this.dateTimestamp = dateTimestamp;
    }
    
    /**
     * Epoch seconds as text.
     */
    public String getServerTimestamp() {
        return serverTimestamp;
    }
    
    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }
    
    public Boolean getUnread() {
        return unread;
    }
    
    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
