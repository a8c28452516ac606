package fm.whistle.shadows;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device's minimum AudioRecord buffer is whole frames. Robolectric's leaves out the channel
 * count (22050 bytes for 16-bit 44.1 kHz), which AudioRecord refuses for stereo. (Line in only
 * creates its recorder.)
 */
@Implements(AudioRecord.class)
public class ShadowStereoAudioRecord {
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 4 * channelCount * 2;
    }
}
