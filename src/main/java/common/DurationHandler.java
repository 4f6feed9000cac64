package common;

/**
 * 语音时长的回调
 */
@FunctionalInterface
public interface DurationHandler {

    /**
     * @param duration 语音时长（秒）
     */
    void setDuration(double duration);
}
