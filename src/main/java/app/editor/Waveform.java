/*
 * Holds mono 16-bit samples and returns a linearly interpolated level by time. The constructor
 * turns null samples into an empty array, raises the rate to at least 1 and keeps gain
 * non-negative.
 */
package app.editor;

public final class Waveform {
    public final short[] samples;
    public final int sampleRate;
    public final float gain;

    public Waveform(short[] samples, int sampleRate, float gain) {
        this.samples = samples == null ? new short[0] : samples;
        this.sampleRate = Math.max(1, sampleRate);
        this.gain = Math.max(0.0f, gain);
    }

    public final float sampleAt(float seconds) {
        if (this.samples.length == 0 || seconds < 0.0f) return 0.0f;
        float pos = seconds * this.sampleRate;
        int index = (int) pos;
        if (index < 0 || index >= this.samples.length) return 0.0f;
        // The last sample pairs with itself, so positions past it return that sample's level.
        int nextIndex = Math.min(this.samples.length - 1, index + 1);
        float a = this.samples[index] / 32768f;
        float b = this.samples[nextIndex] / 32768f;
        // Linear blend between two neighbouring samples. At rate 100 and 0.025 s, pos is 2.5,
        // giving the midpoint of samples 2 and 3.
        return a + (b - a) * (pos - index);
    }
}
