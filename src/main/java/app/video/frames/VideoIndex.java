/*
 * Writes a new MP4 from a file by locating the mdat payload and walking it frame by frame, testing
 * each position as audio or video with a backtracking stack. The constructor performs the whole
 * scan, fills frames in file order with audio and video counts, then calls saveThumbnail.
 * saveThumbnail exports a clip of up to 15 video frames through exportMp4 to derive the duration,
 * size and a cached WEBP thumbnail. exportMp4 rereads each recorded frame from the file and writes
 * it to a MediaMuxer with computed timestamps. loadThumbnail reads the cached image back under the
 * name thumbnailFileName derives from the path.
 */
package app.video.frames;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.logging.Config;
import app.logging.LogUtil;

import c.a.a.a.a_2;
import c.a.a.a.c_2;
import c.a.a.a.f_2;
import app.audio.tables2.d_2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Stack;

public final class VideoIndex extends MediaSource implements Serializable {

    /**
     * Receives export progress. With a limit, it reports per written video frame against
     * maxVideoCount; otherwise it reports per sample against frames.length.
     */
    public interface ProgressListener{
        void onProgress(int index, int total);// index start with 1
    }

    /**
     * Codec parameters from the caller. The scan uses its max sizes and audioCsd0, and exportMp4
     * builds both track formats and the timestamps from it.
     */
    public MediaInfo info;
    // Offset of the mdat payload
    public long mdatOffset;
    /**
     * In file order; the constructor throws when the scan finds no frame.
     */
    public FrameSample[] frames;
    /**
     * Set when the constructor copies the stack, where any entry whose type is not 1 counts as
     * video. exportMp4 divides by videoCount to space video timestamps.
     */
    public int audioCount, videoCount;
    /**
     * Read from info.metadata. It is passed to setOrientationHint and, when it is not a multiple
     * of 180, swaps the display sizes.
     */
    public int rotation;

    // Scan the frames in mp4 file
    // mediaInfo: Audio and video media codec information
    public VideoIndex(String path, MediaInfo mediaInfo, ContextWrapper ctx) throws IOException {
        super();

        this.path = path;
        this.info = mediaInfo;

        File file = new File(path);
        fileSize = file.length();
        FileInputStream in = new FileInputStream(file);

        // Find mdat box
        final byte[] buffer = new byte[4 * 1024];
        // Buffer index i maps to file offset offset0 + i. Reads land at index 3, and the first
        // three slots hold bytes carried over from the previous read (zeros on the first pass).
        long offset0 = -3;
        mdatOffset = -1;
        while (true) {
            int len = in.read(buffer, 3, buffer.length - 3);
            for (int i = 0; i < len; ++i) {
                // Reads up to index i + 3, which stays within the len + 3 filled bytes, so a tag
                // split across two reads is still found.
                if (buffer[i] == 'm' && buffer[i + 1] == 'd' && buffer[i + 2] == 'a' && buffer[i + 3] == 't') {
                    // Points just past the tag. A tag whose m sits at file byte 36 has buffer
                    // index 39, giving mdatOffset -3 + 39 + 4 = 40.
                    mdatOffset = offset0 + i + 4;
                    break;
                }
            }
            if(mdatOffset >= 0)break;
            // End of file: nothing left to carry over
            if(len < 3)break;
            // Keeps the last three bytes read, at indexes len to len + 2, in front of the next
            // chunk.
            System.arraycopy(buffer, len, buffer, 0, 3);
            offset0 += len;
        }
        in.close();

        if(mdatOffset < 0){
            throw new IOException("None mdat");
        }

        final double maxRatio = Config.getDouble("maxBufferRatio", 4);
        // The window is sized to hold several of the largest frames. With the default ratio of 4
        // and a videoMaxSize of 50000, it is 200000 bytes; the video length check below uses the
        // same cap.
        byte[] data = new byte[Math.max((int)(maxRatio * mediaInfo.audioMaxSize), (int)(maxRatio * mediaInfo.videoMaxSize))];
        RandomAccessFile raf = new RandomAccessFile(path, "r");
        raf.seek(mdatOffset);

        long offset = mdatOffset; // File offset of the frame being parsed
        // Number of bytes to refill at the tail of the window. It starts as the full window, then
        // equals the size just consumed, 0 to reread nothing, or the whole window after a
        // backtrack.
        int count = data.length;

        // Find frames with a backtracking stack
        Stack<FrameState> stack = new Stack<>();
        // Each entry is a candidate frame at its offset. Entries below the top are frames already
        // parsed, and the top is the one under test.
        stack.push(new FrameState(mdatOffset));
        LogUtil.logLevel2("Corrupt file: " + path, "mdat: " + mdatOffset);
        final int audioHeadLength = Config.getInt("audioHeadLength", 6);
        final int videoHeadLength = Config.getInt("videoHeadLength", 14);
        final int minVideoLength = Config.getInt("minVideoLength", 12);
        boolean done = false;
        while(true) {
            // Yields on every pass so other threads can run during a long scan.
            Thread.yield();

            // Earlier bytes were shifted to the front when a frame was consumed, so only the tail
            // is filled.
            int len = raf.read(data, data.length - count, count);
            byte[] data2 = data;
            if (count > 0) {
                if (len < count) {
                    // the last block
                    data2 = new byte[data.length - (count - Math.max(len, 0))];
                    System.arraycopy(data, 0, data2, 0, data2.length);
                    done = true;
                }
            }

            // Verify samples
            FrameState f = stack.peek();
            // Each candidate is tried first as audio, then as video, then dropped; the flags keep
            // that order across passes.
            if (f.tryAudio == false){
                f.tryAudio = true;
                try {
                    // Any a_2 whose flag a is not set, whether thrown here or while parsing, sends
                    // this candidate on to the video test.
                    final c_2 extractor = new c_2(mediaInfo.audioCsd0);
                    final f_2 cacheEntry = new f_2();
                    extractor.d.a(data2);
                    try {
                        extractor.a(cacheEntry);
                    } catch (a_2 frameError) {
                        // Only an unexpected end of frame is tolerated
                        if (!frameError.a) {
                            throw frameError;
                        }
                        d_2.a.warning("unexpected end of frame");
                    }

                    // Audio frame found
                    f.type = 1;
                    f.offset = offset;
                    // The extractor's d.e divided by 8 becomes the frame's byte size and also the
                    // number of bytes to refill.
                    count = extractor.d.e / 8; // 8 bits
                    LogUtil.logLevel3("    audio:" + MediaUtils.dumpBytes(data2, 0, audioHeadLength), offset + "-" + count , stack.size());
                    f.size = count;

                    // Shifts the rest of the window to the front so the next candidate starts at
                    // index 0, in step with offset.
                    System.arraycopy(data2, f.size, data2, 0, data2.length - f.size);
                    offset += f.size;
                    stack.push(new FrameState(offset));// Next
                } catch (a_2 e) {
                    // Not an audio frame, try video next
                    f.type = 0;


                    // Nothing was consumed, so the next pass reads no bytes and tests the same
                    // window as video.
                    count = 0;
                }
            }
            else if(f.tryVideo == false){
                f.tryVideo = true;

                // Video frame: 4-byte length prefix
                count = MediaUtils.bytesToInt(data2);
                // Example: a prefix of 1000 passes if it is at least minVideoLength, within the
                // window cap, and the window holds at least 1004 bytes. The frame size then
                // becomes 1004.
                if(count >= minVideoLength && count <= (int)(maxRatio * mediaInfo.videoMaxSize) && data2.length >= count + 4){
                    count += 4;
                    f.type = 2;
                    f.offset = offset;
                    LogUtil.logLevel3("    video:" + MediaUtils.dumpBytes(data2, 4, videoHeadLength), offset + "-" + count, stack.size());

                    f.size = count;

                    System.arraycopy(data2, f.size, data2, 0, data2.length - f.size);
                    offset += f.size;
                    stack.push(new FrameState(offset));// Next
                }
                else {
                    LogUtil.logLevel3("    video error:" + offset + "-0", stack.size());
                    count = 0;
                }
            }
            else{
                // video parse error, up stack
                stack.pop();
                // At end of file, the failed candidate just popped is discarded and the remaining
                // entries are the frames found.
                if(done){
                    LogUtil.logLevel3("    end:" + offset + "-" + count, stack.size());
                    break; // exit
                }

                if (stack.empty() == false) {
                    // Returns to the previous frame and rereads the whole window from its offset.
                    // That frame's audio flag is already set, so it is tried next as video, or
                    // popped too if video was already tried.
                    raf.seek(stack.peek().offset);
                    offset = stack.peek().offset;
                    count = data2.length;
                    LogUtil.logLevel3("    double error:" + offset + "-" + count, stack.size());
                }
            }

            // Empty only when every path back to the mdat start has failed.
            if(stack.empty())break;
            data = data2;
        }
        raf.close();

        if(stack.empty()){
            throw new IOException("None frame");
        }

        // Copy frames
        this.frames = new FrameSample[stack.size()];
        // Popping yields the last frame first, so filling from the end leaves frames in file
        // order.
        int frameIndex = this.frames.length - 1;
        audioCount = 0;
        videoCount = 0;
        while (stack.empty() == false) {
            FrameState f = stack.pop();
            this.frames[frameIndex--] = new FrameSample(f.type == 1, f.offset, f.size);
            if (f.type == 1) ++audioCount;
            else {
                ++videoCount;
                // Yields every 1000 video frames during the copy.
                if ((videoCount % 1000) == 0) Thread.yield();
            }
        }

        LogUtil.logLevel2("    Frame count: " + this.frames.length);

        rotation = MediaUtils.bytesToInt(this.info.metadata);

        // Runs last because it exports from frames and relies on the counts and rotation set
        // above.
        saveThumbnail(ctx);
    }

    // Export new mp4
    // maxVideoCount: The max allowed video copy, zero or less = All
    public int exportMp4(String outMp4Path, int maxVideoCount, ProgressListener ps) throws IOException {
        // Both tracks are added before start() and samples are written only after it, as
        // MediaMuxer requires. The csd buffers are set only when present.
        MediaMuxer muxer = new MediaMuxer(outMp4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        RandomAccessFile raf = new RandomAccessFile(path, "r");

        // Audio format
        final MediaFormat audioFormat = MediaFormat.createAudioFormat(info.audioMime, info.audioSampleRate, info.audioChannels);
        if(null != info.audioCsd0)audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(info.audioCsd0));
        if(null != info.audioCsd1)audioFormat.setByteBuffer("csd-1", ByteBuffer.wrap(info.audioCsd1));
        final int audioTrack = muxer.addTrack(audioFormat);

        // Video format
        final MediaFormat videoFormat = MediaFormat.createVideoFormat(info.videoMime, info.videoWidth, info.videoHeight);
        if(null != info.videoCsd0)videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(info.videoCsd0));
        if(null != info.videoCsd1)videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(info.videoCsd1));
        final int videoTrack = muxer.addTrack(videoFormat);

        // rotation
        if(rotation != 0) muxer.setOrientationHint(rotation);
        muxer.start();

        // Start from 0
        int audioFrameIndex = 0;
        int videoFrameIndex = 0;
        // Time of 1 video frame
        double videoFrameDuration = (info.frameDuration * audioCount) / videoCount;
        int copyCount = 0;
        for(int i = 0; i < frames.length; ++i){
            final FrameSample frame = frames[i];

            // Each sample is reread from the source file at the offset and size the scan recorded.
            raf.seek(frame.offset);
            byte[] data = new byte[frame.size];
            raf.read(data);

            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            if(frame.isAudio == true) {
                // Audio timestamps advance by frameDuration per audio frame, in microseconds as
                // BufferInfo expects. Every sample is flagged as a key frame.
                videoBufferInfo.set(0, data.length, (long)(info.frameDuration * audioFrameIndex), MediaCodec.BUFFER_FLAG_KEY_FRAME);
                muxer.writeSampleData(audioTrack, ByteBuffer.wrap(data), videoBufferInfo);

                ++audioFrameIndex;
            }
            else {
                videoBufferInfo.set(0, data.length, (long)(videoFrameDuration * videoFrameIndex), MediaCodec.BUFFER_FLAG_KEY_FRAME);

                // Replace the length prefix with a start code
                data[0] = 0;
                data[1] = 0;
                data[2] = 0;
                data[3] = 1;

                muxer.writeSampleData(videoTrack, ByteBuffer.wrap(data), videoBufferInfo);

                ++videoFrameIndex;

                // With a limit, progress counts written video frames, and the loop stops once the
                // limit is reached, so audio after that frame is not copied.
                if(maxVideoCount > 0) {
                    ++copyCount;
                    if (null != ps) ps.onProgress(copyCount, maxVideoCount);

                    if(copyCount >= maxVideoCount)
                        break;
                }
            }

            // Without a limit, progress is reported after every sample, audio or video.
            if(null != ps && maxVideoCount <= 0) ps.onProgress(i + 1, frames.length);
        }
        raf.close();
        muxer.stop();
        muxer.release();
        // Returns the full audio length in whole seconds, not the exported part. For example, 1000
        // frames of 23219 microseconds give 23.
        return (int)(audioCount * info.frameDuration / 1E6);
    }

    // Load the cached thumbnail
    public Bitmap loadThumbnail(ContextWrapper ctx) throws IOException {
        // openFileInput throws if saveThumbnail has not stored the file, and decodeStream returns
        // null for data it cannot decode.
        FileInputStream in = ctx.openFileInput(thumbnailFileName());
        BufferedInputStream buf = new BufferedInputStream(in, 4*1024);
        final Bitmap bm = BitmapFactory.decodeStream(buf);
        buf.close();
        in.close();
        return bm;
    }

    public final String thumbnailFileName(){
        // The same path always gives the same name, so distinct paths with equal hash codes share
        // one file. A hash of 255 gives i8fff.
        return "i8f" + Integer.toHexString(path.hashCode());
    }

    void saveThumbnail(ContextWrapper ctx) throws IOException{
        // Export a short clip to decode a preview bitmap from
        File tempFile = File.createTempFile("tem", null);
        // Exports at most 15 video frames to a temp file, but the returned duration covers the
        // whole index.
        durationSec = exportMp4(tempFile.getAbsolutePath(), 15, null);

        Bitmap bm = MediaUtils.loadBitmap(tempFile.getAbsolutePath());
        width = bm.getWidth();
        height = bm.getHeight();
        // Rotations of 90 or 270 swap the sides, so a 1920x1080 frame becomes 1080x1920 for
        // display.
        if(0 == rotation % 180) {
            displayWidth = width;
            displayHeight = height;
        }
        else{
            displayWidth = height;
            displayHeight = width;
        }

        final FileOutputStream out = ctx.openFileOutput(thumbnailFileName(), Context.MODE_PRIVATE);
        BufferedOutputStream buf = new BufferedOutputStream(out, 4*1024);
        // Stored as WEBP at quality 85 in app-private storage, under the path-derived name that
        // loadThumbnail reads.
        bm.compress(Bitmap.CompressFormat.WEBP, 85, buf);
        buf.close();
        out.close();
        cacheBitmap(bm, ctx);
        // Recycled only after it has been saved and cached, so it must not be drawn afterwards.
        bm.recycle();
        tempFile.delete();

        // Called last, once the duration, sizes and thumbnail file are set.
        super.notifyReady(ctx);
    }

    @Override
    public String toString(){
        // Shows 0 frames while frames is still null.
        return path +
                " (mdat:" + mdatOffset + ", Frame count:" + (null==frames?0:frames.length)+ ", Second:" + durationSec + ", " + width + "x" + height+ ", " + rotation + ")";
    }
}
