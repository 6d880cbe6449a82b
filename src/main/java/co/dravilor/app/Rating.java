package co.dravilor.app;

/**
 * One rating of a post, with the user who gave it.
 */
public class Rating {
    
    private String postId = "";
    private String type = "";
    private String dateTimestamp = "";
    private String serverTimestamp = "";
    private User user = new User();
    
    public Rating() {
    }
    
    public void setPostId(String postId) {
        this.postId = postId;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setDateTimestamp(String dateTimestamp) {
        this.dateTimestamp = dateTimestamp;
    }
    
    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }
    
    public User getUser() {
        return user;
    }
    
    public void setUser(User user) {
        this.user = user;
    }
}
