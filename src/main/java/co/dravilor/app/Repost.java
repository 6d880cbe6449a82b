package co.dravilor.app;

/**
 * One repost of a post, with the user who reposted it.
 */
public class Repost {
    
    private String postId = "";
    private String dateTimestamp = "";
    private String serverTimestamp = "";
    private User user = new User();
    
    public Repost() {
    }
    
    public void setPostId(String postId) {
        this.postId = postId;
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
