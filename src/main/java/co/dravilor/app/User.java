package co.dravilor.app;

import java.io.Serializable;

/**
 * A user profile as read from the server. Text fields default to empty strings rather than null,
 * because callers compare the results directly. Counts and blocked default to 0, owner to false.
 * An empty following means unknown; "1" means the account user follows this user.
 */
public class User implements Serializable {
    
    public boolean owner = false;
    public int blocked = 0;
    
    private String id = "";
    private String name = "";
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String avatar = "";
    private String vanity = "";
    private String following = "";
    private String about = "";
    private String location = "";
    
    private int countPosts = 0;
    private int countFollowing = 0;
    private int countFollowers = 0;
    
    public User() {
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getFirstName() {
        return firstName;
    }
    
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    
    public String getLastName() {
        return lastName;
    }
    
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    /**
     * A full URL; callers add the prefix before setting it.
     */
    public String getAvatar() {
        return avatar;
    }
    
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    
    public String getVanity() {
        return vanity;
    }
    
    public void setVanity(String vanity) {
        this.vanity = vanity;
    }
    
    public String getFollowing() {
        return following;
    }
    
    public void setFollowing(String following) {
        this.following = following;
    }
    
    public String getAbout() {
        return about;
    }
    
    public void setAbout(String about) {
        this.about = about;
    }
    
    public void setLocation(String location) {
        this.location = location;
    }
    
    public int getCountPosts() {
        return countPosts;
    }
    
    public void setCountPosts(int countPosts) {
        this.countPosts = countPosts;
    }
    
    public int getCountFollowing() {
        return countFollowing;
    }
    
    public void setCountFollowing(int countFollowing) {
        this.countFollowing = countFollowing;
    }
    
    public int getCountFollowers() {
        return countFollowers;
    }
    
    public void setCountFollowers(int countFollowers) {
        this.countFollowers = countFollowers;
    }
}
