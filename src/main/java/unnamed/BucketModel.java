package unnamed;

/**
 * One video folder: its name and the path of its newest video.
 */
public class BucketModel {
    public String bucketName;
    public String newestVideoPath;
    public boolean selected;

    public BucketModel(String bucketName, String newestVideoPath, boolean selected) {
        this.bucketName = bucketName;
        this.newestVideoPath = newestVideoPath;
        this.selected = selected;
    }
}
