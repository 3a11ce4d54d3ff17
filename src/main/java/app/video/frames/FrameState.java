/*
 * Mutable scan state for one candidate frame on the backtracking stack. tryAudio and tryVideo
 * record which tests have run. toString prints, for example, Video, 255(ff)-1004, 0,
 * tryAudio=true, tryVideo=true.
 */
package app.video.frames;

public final class FrameState {
    public FrameState(long offset){
        this.offset = offset;
    }

    public int type;// 1 = audio, 2 = video, 0 = none
    public long offset;
    public int size;

    public int retryCount;
    public boolean tryAudio;
    public boolean tryVideo;

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(type == 1 ? "Audio, " : (type == 2 ? "Video, " : "None, "));
        sb.append(offset + "(" + Long.toHexString(offset) + ")-" + size + ", " + retryCount);
        sb.append(", tryAudio=" + tryAudio + ", tryVideo=" + tryVideo);
        return sb.toString();
    }
}
