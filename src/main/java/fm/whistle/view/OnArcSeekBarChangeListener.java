/*
 * Callback receiving the ArcSeekBar when a user stops touching it.
 */
package fm.whistle.view;

public interface OnArcSeekBarChangeListener {
  void onStopTrackingTouch(ArcSeekBar seekBar);
}
