package co.dravilor.app;

/**
 * A video post as read from the server. Text fields default to empty strings rather than null,
 * because callers compare the results directly; rotation defaults to "0". Counts default to 0.
 * Timestamps are epoch seconds as text.
 */
public class Post {
    
    private String id = "";
    private String url = "";
    private String preview = "";
    private String duration = "";
    private String index = "";
    private String hub = "";
    private String target = "";
    private String parentId = "";
    private String userId = "";
    private String userName = "";
    private String userEmail = "";
    private String vanity = "";
    private String dateAdded = "";
    private String dateAddedTimestamp = "";
    private String dateModifiedTimestamp = "";
    private String serverTimestamp = "";
    private String repost = "";
    private String reauthor = "";
    private String readded = "";
    private String readdedTimestamp = "";
    private String rotation = "0";
    private String synopsis = "";
    private String transcript = "";
    private String g360 = "";
    private String g480 = "";
    private String g720 = "";
    private String g1080 = "";
    private String hls = "";
    private String img1 = "";
    private String img2 = "";
    private String img3 = "";
    private String img4 = "";
    private String img5 = "";
    
    private int ups = 0;
    private int upped = 0;
    private int downs = 0;
    private int downed = 0;
    private int reposts = 0;
    private int reposted = 0;
    private int comments = 0;
    private int commented = 0;
    private int views = 0;
    
    public Post() {
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getPreview() {
        return preview;
    }
    
    public void setPreview(String preview) {
        this.preview = preview;
    }
    
    public String getDuration() {
        return duration;
    }
    
    public void setDuration(String duration) {
        this.duration = duration;
    }
    
    public String getIndex() {
        return index;
    }
    
    public void setIndex(String index) {
        this.index = index;
    }
    
    public String getHub() {
        return hub;
    }
    
    public void setHub(String hub) {
        this.hub = hub;
    }
    
    /**
     * "public", "private" or "direct".
     */
    public String getTarget() {
        return target;
    }
    
    public void setTarget(String target) {
        this.target = target;
    }
    
    /**
     * Empty for a thread's first post.
     */
    public String getParentId() {
        return parentId;
    }
    
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    /**
     * Nothing sets it, so it stays empty.
     */
    public String getUserEmail() {
        return userEmail;
    }
    
    public String getVanity() {
        return vanity;
    }
    
    public void setVanity(String vanity) {
        this.vanity = vanity;
    }
    
    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }
    
    public String getDateAddedTimestamp() {
        return dateAddedTimestamp;
    }
    
    public void setDateAddedTimestamp(String dateAddedTimestamp) {
        this.dateAddedTimestamp = dateAddedTimestamp;
    }
    
    public void setDateModifiedTimestamp(String dateModifiedTimestamp) {
        this.dateModifiedTimestamp = dateModifiedTimestamp;
    }
    
    public String getServerTimestamp() {
        return serverTimestamp;
    }
    
    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }
    
    public String getRepost() {
        return repost;
    }
    
    public void setRepost(String repost) {
        this.repost = repost;
    }
    
    public String getReauthor() {
        return reauthor;
    }
    
    public void setReauthor(String reauthor) {
        this.reauthor = reauthor;
    }
    
    public void setReadded(String readded) {
        this.readded = readded;
    }
    
    public String getReaddedTimestamp() {
        return readdedTimestamp;
    }
    
    public void setReaddedTimestamp(String readdedTimestamp) {
        this.readdedTimestamp = readdedTimestamp;
    }
    
    /**
     * Degrees as text, "0" by default.
     */
    public String getRotation() {
        return rotation;
    }
    
    public void setRotation(String rotation) {
        this.rotation = rotation;
    }
    
    public String getSynopsis() {
        return synopsis;
    }
    
    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }
    
    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }
    
    public String getG360() {
        return g360;
    }
    
    public void setG360(String g360) {
        this.g360 = g360;
    }
    
    public String getG480() {
        return g480;
    }
    
    public void setG480(String g480) {
        this.g480 = g480;
    }
    
    public void setG720(String g720) {
        this.g720 = g720;
    }
    
    public void setG1080(String g1080) {
        this.g1080 = g1080;
    }
    
    public void setHls(String hls) {
        this.hls = hls;
    }
    
    public void setImg1(String img1) {
        this.img1 = img1;
    }
    
    public void setImg2(String img2) {
        this.img2 = img2;
    }
    
    public void setImg3(String img3) {
        this.img3 = img3;
    }
    
    public void setImg4(String img4) {
        this.img4 = img4;
    }
    
    public void setImg5(String img5) {
        this.img5 = img5;
    }
    
    public int getUps() {
        return ups;
    }
    
    public void setUps(int ups) {
        this.ups = ups;
    }
    
    public int getUpped() {
        return upped;
    }
    
    public void setUpped(int upped) {
        this.upped = upped;
    }
    
    public void setDowns(int downs) {
        this.downs = downs;
    }
    
    public int getDowned() {
        return downed;
    }
    
    public void setDowned(int downed) {
        this.downed = downed;
    }
    
    /**
     * Net rating: ups minus downs.
     */
    public int getRating() {
        return ups - downs;
    }
    
    public int getReposts() {
        return reposts;
    }
    
    public void setReposts(int reposts) {
        this.reposts = reposts;
    }
    
    public int getReposted() {
        return reposted;
    }
    
    public void setReposted(int reposted) {
        this.reposted = reposted;
    }
    
    public int getComments() {
        return comments;
    }
    
    public void setComments(int comments) {
        this.comments = comments;
    }
    
    public int getCommented() {
        return commented;
    }
    
    public void setCommented(int commented) {
        this.commented = commented;
    }
    
    public int getViews() {
        return views;
    }
    
    public void setViews(int views) {
        this.views = views;
    }
}
