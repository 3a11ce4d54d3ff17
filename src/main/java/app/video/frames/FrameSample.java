/*
 * Serializable record of one frame found by the mdat scan: its kind, its start offset in the file
 * and its byte size. toString gives, for example, Audio:1024-300.
 */
package app.video.frames;

import java.io.Serializable;

public final class FrameSample implements Serializable {
    public FrameSample(boolean isAudio, long offset, int size){
        this.isAudio = isAudio;
        this.offset = offset;
        this.size = size;
    }

    public boolean isAudio;
    public long offset;
    public int size;

    @Override
    public String toString(){
        return (isAudio ? "Audio:" : "Video:") + offset + "-" + size;
    }
}
