package co.dravilor.app;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One recording on its way to the server. Text fields never hold null (a null is kept as an
 * empty string), except parent, which is null for a new post. Status is "queue", "uploading",
 * "uploaded" or "stopped"; a new upload starts as "queue". Rotation defaults to "0".
 */
public class Upload {
    
    public int quality = 0;
    public boolean uploaded = false;
    public boolean transcoded = false;
    public boolean submitted = false;
    
    private String status = "queue";
    private String target = "";
    private String thumb = "";
    private String path = "";
    private String duration = "";
    private String started = "";
    private String rotation = "0";
    private String parent = null;
    private String post = "";
    private String url = "";
    private String preview = "";
    private String cancelled = "";
    private String completed = "";
    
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
    
    private String g360Job = "";
    private String g480Job = "";
    private String g720Job = "";
    private String g1080Job = "";
    private String hlsJob = "";
    private String imgJob = "";
    
    private String transcript = "";
    private String synopsis = "";
    private String hub = "";
    
    private ArrayList<String> recipients = new ArrayList<String>();
    private ArrayList<String> topics = new ArrayList<String>();
    
    public Upload(String target, String thumb, String path, String duration) {
        this.target = orEmpty(target);
        this.thumb = orEmpty(thumb);
        this.path = orEmpty(path);
        this.duration = orEmpty(duration);
    }
    
    /**
     * A row of the uploads table; started is "yyyy-MM-dd HH:mm:ss".
     */
    public Upload(String status, String target, String thumb, String path, String started) {
        this.status = orEmpty(status);
        this.target = orEmpty(target);
        this.thumb = orEmpty(thumb);
        this.path = orEmpty(path);
        this.started = orEmpty(started);
    }
    
    private static String orEmpty(String value) {
        return (value == null) ? "" : value;
    }
    
    /**
     * Seconds as "m:ss", e.g. 125 gives "2:05".
     */
    public String formatDuration(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        this.status = orEmpty(status);
    }
    
    public String getTarget() {
        return target;
    }
    
    public String getThumb() {
        return thumb;
    }
    
    public void setThumb(String thumb) {
        this.thumb = orEmpty(thumb);
    }
    
    public String getPath() {
        return path;
    }
    
    public String getDuration() {
        return duration;
    }
    
    public void setDuration(String duration) {
        this.duration = orEmpty(duration);
    }
    
    public String getStarted() {
        return started;
    }
    
    public String getRotation() {
        return rotation;
    }
    
    public void setRotation(String rotation) {
        this.rotation = (rotation == null) ? "0" : rotation;
    }
    
    public String getParent() {
        return parent;
    }
    
    public void setParent(String parent) {
        this.parent = parent;
    }
    
    public String getPost() {
        return post;
    }
    
    public void setPost(String post) {
        this.post = orEmpty(post);
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = orEmpty(url);
    }
    
    public String getPreview() {
        return preview;
    }
    
    public void setPreview(String preview) {
        this.preview = orEmpty(preview);
    }
    
    public void setCancelled(String cancelled) {
        this.cancelled = orEmpty(cancelled);
    }
    
    public void setCompleted(String completed) {
        this.completed = orEmpty(completed);
    }
    
    public String getG360() {
        return g360;
    }
    
    public void setG360(String g360) {
        this.g360 = orEmpty(g360);
    }
    
    public String getG480() {
        return g480;
    }
    
    public void setG480(String g480) {
        this.g480 = orEmpty(g480);
    }
    
    public String getG720() {
        return g720;
    }
    
    public void setG720(String g720) {
        this.g720 = orEmpty(g720);
    }
    
    public String getG1080() {
        return g1080;
    }
    
    public void setG1080(String g1080) {
        this.g1080 = orEmpty(g1080);
    }
    
    public String getHls() {
        return hls;
    }
    
    public void setHls(String hls) {
        this.hls = orEmpty(hls);
    }
    
    public String getImg1() {
        return img1;
    }
    
    public void setImg1(String img1) {
        this.img1 = orEmpty(img1);
    }
    
    public String getImg2() {
        return img2;
    }
    
    public void setImg2(String img2) {
        this.img2 = orEmpty(img2);
    }
    
    public String getImg3() {
        return img3;
    }
    
    public void setImg3(String img3) {
        this.img3 = orEmpty(img3);
    }
    
    public String getImg4() {
        return img4;
    }
    
    public void setImg4(String img4) {
        this.img4 = orEmpty(img4);
    }
    
    public String getImg5() {
        return img5;
    }
    
    public void setImg5(String img5) {
        this.img5 = orEmpty(img5);
    }
    
    public String getG360Job() {
        return g360Job;
    }
    
    public void setG360Job(String g360Job) {
        this.g360Job = orEmpty(g360Job);
    }
    
    public String getG480Job() {
        return g480Job;
    }
    
    public void setG480Job(String g480Job) {
        this.g480Job = orEmpty(g480Job);
    }
    
    public String getG720Job() {
        return g720Job;
    }
    
    public void setG720Job(String g720Job) {
        this.g720Job = orEmpty(g720Job);
    }
    
    public String getG1080Job() {
        return g1080Job;
    }
    
    public void setG1080Job(String g1080Job) {
        this.g1080Job = orEmpty(g1080Job);
    }
    
    public String getHlsJob() {
        return hlsJob;
    }
    
    public void setHlsJob(String hlsJob) {
        this.hlsJob = orEmpty(hlsJob);
    }
    
    public String getImgJob() {
        return imgJob;
    }
    
    public void setImgJob(String imgJob) {
        this.imgJob = orEmpty(imgJob);
    }
    
    public String getTranscript() {
        return transcript;
    }
    
    public void setTranscript(String transcript) {
        this.transcript = orEmpty(transcript);
    }
    
    public String getSynopsis() {
        return synopsis;
    }
    
    public void setSynopsis(String synopsis) {
        this.synopsis = orEmpty(synopsis);
    }
    
    public String getHub() {
        return hub;
    }
    
    public void setHub(String hub) {
        this.hub = orEmpty(hub);
    }
    
    public ArrayList<String> getRecipients() {
        return recipients;
    }
    
    public void setRecipients(ArrayList<String> recipients) {
        this.recipients = (recipients == null) ? new ArrayList<String>() : recipients;
    }
    
    public ArrayList<String> getTopics() {
        return topics;
    }
    
    public void setTopics(ArrayList<String> topics) {
        this.topics = (topics == null) ? new ArrayList<String>() : topics;
    }
}
