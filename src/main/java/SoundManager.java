/**
 * Music and effects both go through PlayerCache's current source. Nothing plays while
 * controller.soundOn is 0.
 */
public final class SoundManager {
   /**
    * These are static, so they are shared by every instance and set by the latest init.
    */
   private static GameCanvasController controller;
   private static GameEngine context;
   private static final String[] clipNames;
   private final AudioClip[] clips = new AudioClip[clipNames.length];
   private AudioClip midiClip;
   private String currentMidi = null;
   private AudioClip currentClip = null;
   /**
    * Priority of the current effect. 255 means none, and a request whose priority number is no
    * higher than this replaces the current effect.
    */
   private int priority = 255;

   static {
      String[] names = new String[26];
      names[25] = "lyra-attack";
      names[24] = "monkey-attack";
      names[23] = "icebear-attack";
      names[22] = "pan-attack";
      names[21] = "iorek-attack";
      names[20] = "switch";
      names[19] = "alethio-wrong";
      names[18] = "alethio-correct";
      names[17] = "owl";
      names[16] = "coulter";
      names[15] = "bird-hurt";
      names[14] = "enemy-hurt";
      names[13] = "man-hurt";
      names[12] = "woman-hurt";
      names[11] = "man-confuse";
      names[10] = "jump";
      names[9] = "effort";
      names[8] = "pullup";
      names[7] = "lyra-hurt";
      names[6] = "longjump";
      names[5] = "cut";
      names[4] = "victory";
      names[3] = "pickup-key";
      names[2] = "pickup";
      names[1] = "open-door";
      names[0] = "deathchasm";
      clipNames = names;
   }

   public void init(GameEngine engine) {
      context = engine;
      controller = engine.controller;

      for(int i = 0; i < this.clips.length; ++i) {
         // Each clip is prepared from its name plus .amr, without auto rewind, in clipNames order.
         // The low five bits in playSfx index this array.
         this.clips[i] = PlayerCache.createSource((new StringBuffer(String.valueOf(clipNames[i]))).append(".amr").toString(), "audio/amr");
         PlayerCache.setAutoRewind(this.clips[i], false);
      }

   }

   public void playTitleMusic() {
      this.playMidi("t", false);
   }

   public void playMidi(String name, boolean loop) {
      if (controller.soundOn != 0) {
         // Requesting the music name already set does nothing, so repeated calls do not restart
         // the music.
         if (this.currentMidi != name) {
            PlayerCache.flush();
            this.currentMidi = name;
            this.midiClip = PlayerCache.createSource((new StringBuffer(String.valueOf(name))).append(".mid").toString(), "audio/midi");
            PlayerCache.setCurrentSource(this.midiClip, loop);
         }
      }
   }

   // The low 5 bits select the clip, the rest is the priority (lower wins).
   public void playSfx(int sound) {
      if (controller.soundOn != 0) {
         // Any music is flushed first, since the effect takes over the single current source.
         if (this.currentMidi != null) {
            PlayerCache.flush();
            this.currentMidi = null;
            this.midiClip = null;
         }

         int newPriority = sound >> 5;
         // Example: while an effect of priority 5 plays, sound 200 (priority 6, clip 8) is
         // ignored, but it does play once isSfxPlaying is false.
         if (this.currentClip == null || newPriority <= this.priority || !this.isSfxPlaying()) {
            this.currentClip = this.clips[sound & 31];
            this.priority = newPriority;
            PlayerCache.setCurrentSource(this.currentClip, false);
         }
      }
   }

   public boolean isSfxPlaying() {
      return PlayerCache.getPlayingState() == 1;
   }

   public boolean isDoorSoundPlaying() {
      // True only while clip 1 is the current effect and still playing.
      return this.isSfxPlaying() && this.currentClip == this.clips[1];
   }

   public void stopAll() {
      PlayerCache.flush();
      this.currentMidi = null;
      this.currentClip = null;
      // Resetting to 255 lets the next effect of any priority up to 255 play.
      this.priority = 255;
      this.midiClip = null;
   }
}
