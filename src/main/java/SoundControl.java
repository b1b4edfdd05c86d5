public final class SoundControl {
  static String[] soundFiles = {
          "365m1.mid", "365m2.mid", "365fx1.wav", "365fx2.wav", "365fx3.wav",
          "365fx14.wav", "365fx15.wav", "365fx16.wav", "365fx17.wav", "365fx18.wav",
          "365fx19.wav", "365fx20.wav", "365fx21.wav", "365fx22.wav", "365fx23.wav"
  };

  static int currentIndex = -1;
  static int cue;
  static boolean repeat;
  static boolean pending;
  static boolean paused = false;
  static long lastTime;
  static int volume = 100;

  static {
    // Per-file flags, not used
    boolean[] soundFlags = {true, true, false, false, false, false, false, false, false, false, false, false,
            false, false, false};
  }

  SoundControl() {
  }

  public static void initSounds() {
    GameUtil.loadSounds(soundFiles);
  }

  /*
  * Play a sound at current sound option.
  *@param index Sound index
  *@param loop Play the sound in a loop
  **/
  static void play(int index, boolean loop) {
    currentIndex = index;
    repeat = loop;
    pending = false;
    paused = false;

    // With cue at -1 the sound goes to playBackground with the loop flag, and update never
    // schedules a replay. playOnce is reached only for a positive cue.
    cue = -1;

    lastTime = GameUtil.now();

    GameUtil.stopLoopingSound();

    // Sound is output only at option 2. The state fields above are set anyway, so update and
    // resume still track this sound.
    if (GameScreen.soundOption == 2) {
      if(cue > 0) {
        GameUtil.playOnce(index);
      } else if (cue < 0) {
        GameUtil.playBackground(index, loop);
      }
      GameUtil.setVolume(index, volume);
    }
  }

  /*
  * Pause current used sound.
  **/
  static void pause() {
    GameUtil.pauseSound();
    paused = true;
  }

  /**
   * Resume sound (from pause state).
   */
  static void resume() {
    // This acts only after pause(). paused is cleared even when the sound option keeps the sound
    // silent.
    if (paused) {
      if (GameScreen.soundOption == 2) {
        GameUtil.resumeSound();
      }
      paused = false;
    }
}

/**
 * Update sound if needed.
 */
static void update() {
    // A pending replay restarts the current sound once and resets the timer for the next interval.
    if (pending)
    {
        GameUtil.stopLoopingSound();
        GameUtil.playOnce(currentIndex);
        lastTime = GameUtil.now();
        GameUtil.setVolume(currentIndex, volume);
        pending = false;
    }
    // Once more than cue time units have passed since the last start, the next update call replays
    // the sound.
    if (repeat && currentIndex >= 0 && cue > 0 && !paused)
    {
        long time;
        time = GameUtil.now();
        if (time - lastTime > cue)
        {
           pending = true;
        }
    }
}

/**
 * Stop the current sound.
 */
static void stop() {
  GameUtil.stopLoopingSound();
  repeat = false;
  pending = false;
  // -1 marks no current sound, which blocks the replay check in update.
  currentIndex = -1;
}

/**
 * Enable sounds and music.
 *
 * @param status Sound status. True enable, false mute
 */
static void setEnabled(boolean status) {
    GameUtil.setSoundEnabled(status);
  }
}
